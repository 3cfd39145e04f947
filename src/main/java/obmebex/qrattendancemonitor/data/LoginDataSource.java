/*
 * Authenticates against the server's admin-ajax endpoint and turns the reply into a Result holding
 * a LoggedInUser or a LoginException. login picks one of two AsyncTask builders by
 * LoginActivity.AUTH_FOR, runs it and waits on get(), so the calling thread blocks for the whole
 * round trip. authUseDevice posts an app ID and password and keeps the returned ID, name and
 * server URL. authUserMode posts a username and password and copies the profile fields into the
 * user. It then downloads a staff QR code, the staff photo, and separate login and logout QR
 * images, and saves each to a local file.
 */
package obmebex.qrattendancemonitor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import obmebex.qrattendancemonitor.ErrorLogger;
import obmebex.qrattendancemonitor.QRUtils;
import obmebex.qrattendancemonitor.QRphoApplication;
import obmebex.qrattendancemonitor.QRphoDataSync;
import obmebex.qrattendancemonitor.data.model.LoggedInUser;
import obmebex.qrattendancemonitor.ui.login.LoginActivity;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {

    /**
     * Any exception from building, executing or waiting on the task becomes an Error wrapping an
     * IOException, so the caller always gets a Result.
     */
    public Result<LoggedInUser> login(String username, String password)
    {
        Result<LoggedInUser> loginResult;

        String server_URL = QRphoDataSync.SERVER_URL;

        try
        {
            AsyncTask<Void, String, Result<LoggedInUser>> auth_task;

            // AUTH_FOR 0 selects device authorization; every other value goes to authUserMode and
            // is passed through as login_for.
            if(LoginActivity.AUTH_FOR == 0)
            {
                auth_task = authUseDevice(server_URL, username, password);
            }
            else
            {
                auth_task = authUserMode(server_URL, username, password, LoginActivity.AUTH_FOR);
            }

            // get() blocks the calling thread until doInBackground returns its Result.
            loginResult = auth_task.execute().get();
        }
        catch (Exception e)
        {
            loginResult = new Result.Error(new IOException("Error logging in", e));
        }

        return loginResult;
    }

    /**
     * Builds but does not start a task that asks the server to authorize use of the device with an
     * app ID and password; login executes it.
     */
    public AsyncTask<Void, String, Result<LoggedInUser>> authUseDevice(String site_url, String app_id, String upass)
    {
        return new AsyncTask<Void, String, Result<LoggedInUser>>()
        {
            @Override
            protected Result<LoggedInUser> doInBackground(Void... voids)
            {
                // Every field starts empty, so a key missing from the reply yields "" rather than
                // null.
                String status = "", id = "", nm = "", server = "", message = "";

                HttpsURLConnection conn;
                try
                {
                    // site_url is joined directly to the path, so it must end with "/" for the
                    // endpoint URL to be right.
                    conn = (HttpsURLConnection) (new URL(site_url + "wp-admin/admin-ajax.php").openConnection());
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter bos = new OutputStreamWriter(os);
                    // Both values are URL-encoded so an & or = in them cannot split the form body;
                    // for example "a&b" is sent as "a%26b".
                    bos.write("action=authorize_use_device&app_id=" + URLEncoder.encode(app_id, "UTF-8") + "&upass=" + URLEncoder.encode(upass, "UTF-8"));
                    bos.flush();

                    // Sends the request and reads the status before the body stream is opened.
                    conn.getResponseCode();
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    JsonReader json = new JsonReader(isr);

                    // The reply must be one JSON object; unknown keys are skipped.
                    // JsonReader.nextString also accepts numbers, so "status": 1 reads as "1".
                    json.beginObject();
                    while(json.hasNext())
                    {
                        String name = json.nextName();

                        if(name.equals("status"))
                        {
                            status = json.nextString();
                        }
                        else if(name.equals("error_message"))
                        {
                            message = json.nextString();
                        }
                        else if(name.equals("ID"))
                        {
                            id = json.nextString();
                        }
                        else if(name.equals("name"))
                        {
                            nm = json.nextString();
                        }
                        else if(name.equals("URL"))
                        {
                            server = json.nextString();
                        }
                        else
                        {
                            json.skipValue();
                        }
                    }
                    json.endObject();
                }
                catch(Exception ex)
                {
                    // Any failure, including a malformed reply, clears status so the result below
                    // is an Error carrying this message.
                    status = "";
                    message = ex.toString();

                    // Two common failures are replaced with readable text; any other exception
                    // keeps its toString.
                    if(ex instanceof SSLHandshakeException)
                    {
                        message = "Could not connect to server. Please check time/date settings.";
                    }
                    else if(ex instanceof UnknownHostException)
                    {
                        message = "No internet connection detected.";
                    }

                    ErrorLogger.writeToErrorLog("LDS: " + message);
                }

                // Only an exact "1" counts as success; any other value, including "", returns an
                // Error with error_message, which may be empty.
                if(status.equals("1"))
                {
                    LoggedInUser user = new LoggedInUser(id, nm);

                    // Taken from the reply's URL key and left as "" if that key is absent.
                    user.setServerURL(server);
                    return new Result.Success<>(user);
                }
                else
                {
                    return new Result.Error(new LoginDataSource.LoginException(message));
                }
            }
        };
    }

    /**
     * Follows the same request flow as authUseDevice but logs in a user. login_for 1 sends
     * authorize_user with staff access included; any other value sends authorize_staff_access. On
     * success it also fetches and saves images before returning.
     */
    public AsyncTask<Void, String, Result<LoggedInUser>> authUserMode(String site_url, String uname, String upass, int login_for)
    {
        return new AsyncTask<Void, String, Result<LoggedInUser>>()
        {
            @Override
            protected Result<LoggedInUser> doInBackground(Void... voids)
            {
                // Each field defaults to "", so absent keys produce empty strings on the returned
                // user.
                String status = "", id = "", nm = "", message = "", wp_userid = "", qr_entry_id = "", qr_photo_url = "", qr_user_role = "", qr_user_branch = "", qr_org_name = "", allow_access = "";

                HttpsURLConnection conn;
                try
                {
                    conn = (HttpsURLConnection) (new URL(site_url + "wp-admin/admin-ajax.php").openConnection());
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    String log_for = (login_for == 1) ? "action=authorize_user&include_staff_access=yes" : "action=authorize_staff_access";
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter bos = new OutputStreamWriter(os);
                    bos.write(log_for + "&uname=" + URLEncoder.encode(uname, "UTF-8") + "&upass=" + URLEncoder.encode(upass, "UTF-8"));
                    bos.flush();

                    conn.getResponseCode();
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    JsonReader json = new JsonReader(isr);

                    // Same parsing rules as authUseDevice, with more profile keys read.
                    json.beginObject();
                    while(json.hasNext())
                    {
                        String name = json.nextName();

                        if(name.equals("status"))
                        {
                            status = json.nextString();
                        }
                        else if(name.equals("ID"))
                        {
                            id = json.nextString();
                        }
                        else if(name.equals("name"))
                        {
                            nm = json.nextString();
                        }
                        else if(name.equals("qr_entry_id"))
                        {
                            qr_entry_id = json.nextString();
                        }
                        else if(name.equals("wp_userid"))
                        {
                            wp_userid = json.nextString();
                        }
                        else if(name.equals("qr_photo_url"))
                        {
                            qr_photo_url = json.nextString();
                        }
                        else if(name.equals("qr_user_role"))
                        {
                            qr_user_role = json.nextString();
                        }
                        else if(name.equals("qr_user_branch"))
                        {
                            qr_user_branch = json.nextString();
                        }
                        else if(name.equals("qr_org_name"))
                        {
                            qr_org_name = json.nextString();
                        }
                        else if(name.equals("error_message"))
                        {
                            message = json.nextString();
                        }
                        else if(name.equals("allowed_access"))
                        {
                            allow_access = json.nextString();
                        }
                        else
                        {
                            json.skipValue();
                        }
                    }
                    json.endObject();
                }
                catch(Exception ex)
                {
                    //A response that could not be read in full does not authorize the login
                    status = "";
                }

                // The catch above does not set message, so after a transport failure the Error
                // carries whatever error_message was read before it, often "".
                if(status.equals("1"))
                {
                    // This constructor also keeps the username and password on the user object.
                    LoggedInUser user = new LoggedInUser(id, nm, uname, upass);
                    user.setQROrgName(qr_org_name);
                    user.setQRUserRole(qr_user_role);
                    user.setQRUserBranch(qr_user_branch);
                    user.setQREntryID(qr_entry_id);
                    user.setAllowedAccess(allow_access);
                    user.setWpUserID(wp_userid);

                    File image, qr;

                    // Both local file names share this base, with -pic and -qr suffixes, so a user
                    // with the same name and ID reuses the same files.
                    String sanitized_nmid = QRUtils.qrpho_strrem_nonalphanum(nm + id);
                    String ipath = sanitized_nmid + "-pic";
                    String qpath = sanitized_nmid + "-qr";

                    // These only name paths; the files are created when the output streams below
                    // open them.
                    image = new File(QRphoApplication.FILES_DIR.getPath(), ipath);
                    qr = new File(QRphoApplication.FILES_DIR.getPath(), qpath);

                    try
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        FileOutputStream fos = new FileOutputStream(qr);
                        // The encoded QR payload is the name and ID on separate lines.
                        String url_str = "https://chart.googleapis.com/chart?chs=250x250&cht=qr&chld=L|1&chl=" + URLEncoder.encode(nm + "\n" + id, "UTF-8");
                        URL stringurl = new URL(url_str);

                        Bitmap qr_bitmap = BitmapFactory.decodeStream(stringurl.openStream());
                        // Saved as PNG; the quality argument has no effect for PNG.
                        qr_bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        fos.write(baos.toByteArray());
                        fos.flush();
                        fos.close();

                        // The staff photo comes from the reply's qr_photo_url and is re-encoded as
                        // JPEG before saving.
                        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                        FileOutputStream fos1 = new FileOutputStream(image);
                        URL stringurl1 = new URL(qr_photo_url);

                        Bitmap image_bitmap = BitmapFactory.decodeStream(stringurl1.openStream());
                        image_bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos1);
                        fos1.write(baos1.toByteArray());
                        fos1.flush();
                        fos1.close();

                        // The login and logout codes add "login" or "logout" as a third line, so
                        // they differ from the staff QR above. They go to APP_DATA_DIR under fixed
                        // names, so each login overwrites the previous files.
                        String[] qrlogs = {"login", "logout"};

                        for(int i = 0; i < 2; i++)
                        {
                            String qrlog = qrlogs[i];

                            File qr_for_login = new File(QRphoDataSync.APP_DATA_DIR.getPath(), "qr_photo_url_" + qrlog);
                            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                            FileOutputStream fos2 = new FileOutputStream(qr_for_login);
                            String url_str2 = "https://chart.googleapis.com/chart?chs=250x250&cht=qr&chld=L|1&chl=" + URLEncoder.encode(nm + "\n" + id + "\n" + qrlog, "UTF-8");
                            URL stringurl2 = new URL(url_str2);

                            Bitmap login_qr_bitmap = BitmapFactory.decodeStream(stringurl2.openStream());
                            login_qr_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos2);
                            fos2.write(baos2.toByteArray());
                            fos2.flush();
                            fos2.close();

                            // Only the file path is kept on the user, not the image.
                            if(qrlog.equals("login"))
                            {
                                user.setLogInQR(qr_for_login.getPath());
                            }
                            else
                            {
                                user.setLogOutQR(qr_for_login.getPath());
                            }

                            Log.e("LoginDataSource", qrlog + " QR Download done");
                        }
                    }
                    catch(Exception w)
                    {
                        // A failure here stops the remaining downloads but not the login; the user
                        // is still returned as a Success.
                        String err = w.toString();

                        if(w instanceof SSLHandshakeException)
                        {
                            err = "Could not connect to server. Please check time/date settings.";
                        }
                        else if(w instanceof UnknownHostException)
                        {
                            err = "No internet connection detected.";
                        }

                        ErrorLogger.writeToErrorLog("LDS: " + err);
                    }

                    // These paths are set whether or not the downloads above succeeded, so the
                    // files may be absent or from an earlier login.
                    user.setStaffPhoto(image.getPath());
                    user.setStaffQRURL(qr.getPath());

                    return new Result.Success<>(user);
                }
                else
                {
                    return new Result.Error(new LoginDataSource.LoginException(message));
                }
            }
        };
    }


    public void logout()
    {
        //Needs to be implemented
    }

    /**
     * Carries only the text passed in; getMessage and toString both return it unchanged, and it
     * may be empty. As a non-static inner class it needs an enclosing LoginDataSource instance,
     * which the task classes above have.
     */
    public class LoginException extends Exception
    {
        private String message;

        private LoginException(String msg)
        {
            message = msg;
        }

        @Override
        public String getMessage()
        {
            return message;
        }

        @Override
        public String toString()
        {
            return message;
        }
    }
}
