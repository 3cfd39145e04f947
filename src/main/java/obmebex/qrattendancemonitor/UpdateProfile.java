/*
 * Shows the signed-in account's profile from the local settings table and lets the user change the
 * account password on the server. onCreate fills every view from one settings map, keeps the
 * stored password in oldpass and decodes the profile photo on a background task. saveProfile posts
 * uname, oldpass and the new password, then reads a JSON reply with status and message fields. On
 * status "1" it writes the new password to the settings table and to oldpass, so a later save
 * sends it as the old one. togglePassword only changes how the password field is displayed.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.JsonReader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class UpdateProfile extends AppCompatActivity
{
    private EditText username, password;
    private View passwordToggle;
    /**
     * Starts false, so the first togglePassword call reveals the password.
     */
    private boolean passShown;
    private ImageView profile_pic;
    private TextView profile_name, profile_branch, profile_role;
    private QRphoDBHelper sql_db;
    /**
     * The password the server is asked to replace: loaded from the wp_userpass setting and
     * overwritten after each successful save.
     */
    private String oldpass;

    /**
     * Blocking wait dialog: saveProfile shows it in onPreExecute, and the first progress update
     * dismisses it.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        try
        {
            sql_db = QRphoDBHelper.getInstance(this);
        }
        catch (Exception exc)
        {
            ErrorLogger.getInstance(this);
            ErrorLogger.writeToErrorLog(exc.toString());
        }

        // Every profile view below is filled from this one map. A key missing from the table gives
        // null, which the views show as empty text.
        HashMap<String, String> settings = sql_db.loadAppSettings();
        oldpass = settings.get("wp_userpass");

        username = findViewById(R.id.username);
        // The username can be seen but not edited; saveProfile still reads it from this field and
        // sends it as uname.
        username.setEnabled(false);
        username.setText(settings.get("wp_username"));
        password = findViewById(R.id.password);
        password.setText(oldpass);

        passwordToggle = findViewById(R.id.password_toggle);

        profile_pic = findViewById(R.id.profile_pic);
        profile_name = findViewById(R.id.profile_name);
        profile_name.setText(settings.get("op_mode_name"));
        profile_branch = findViewById(R.id.profile_branch);
        profile_branch.setText(settings.get("qr_org_name"));
        profile_role = findViewById(R.id.profile_role);
        profile_role.setText(settings.get("qr_user_role"));

        dialog = new AlertDialog.Builder(this).setTitle("Saving").setMessage("Saving, Please wait...").create();
        // Back presses and outside touches cannot close it, so it stays up until onProgressUpdate
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

        // Decodes the stored photo off the UI thread, and onPostExecute sets it on the UI thread.
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves
        // the image view empty.
        new AsyncTask<Void, Void, Void>()
        {
            Bitmap bitmap, bitmap2;

            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    String prof_pic = settings.get("qr_profpic_url");
                    String qr_pic = settings.get("qr_photo_url");

                    File photo = new File(prof_pic);
                    bitmap = BitmapFactory.decodeFile(photo.getPath());
                    File photo2 = new File(qr_pic);
                    bitmap2 = BitmapFactory.decodeFile(photo2.getPath());
                }
                catch (Exception exc)
                {
                    ErrorLogger.getInstance(UpdateProfile.this);
                    ErrorLogger.writeToErrorLog(exc.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                profile_pic.setImageBitmap(bitmap);
            }
        }.execute();
    }

    /**
     * Runs the password change as an AsyncTask whose params[0] is the password field's text at the
     * moment of this call. That value, not npass, is the one stored after a success.
     */
    public void saveProfile(View view)
    {
        new AsyncTask<String, String, Void>()
        {
            String uname = "", npass = "";

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Read on the UI thread before the background step runs, because views must not be
                // touched from doInBackground.
                uname = username.getText().toString();
                npass = password.getText().toString();
                dialog.show();
            }

            @Override
            protected Void doInBackground(String... params)
            {
                String status = "", message = "";
                try
                {
                    ConnectivityManager con_manage = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo inf = con_manage.getActiveNetworkInfo();
                    // With no active connection a "0" status is published, which shows the Error
                    // dialog with this text; nothing is sent and nothing is stored.
                    if (!(inf != null && inf.isConnected()))
                    {
                        publishProgress("0", "Please connect device to Internet to Update!");
                        return null;
                    }
                    HttpsURLConnection conn = (HttpsURLConnection)new URL(QRphoDataSync.SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

                    // Each value is URL-encoded as UTF-8, so characters such as & or = in a
                    // password cannot split the form body.
                    String post = "action=update_password&uname=" + URLEncoder.encode(uname, "UTF-8")
                            + "&oldpass=" + URLEncoder.encode(oldpass, "UTF-8")
                            + "&newpass=" + URLEncoder.encode(npass, "UTF-8");
                    bos.write(post);
                    bos.flush();

                    // Sends the request and reads the status line before the response body is
                    // opened.
                    conn.getResponseCode();
                    InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                    JsonReader json = new JsonReader(reader);
                    // Only the "status" and "message" members of the reply object are kept.
                    json.beginObject();
                    while (json.hasNext())
                    {
                        String name = json.nextName();
                        if (name.equals("status"))
                            status = json.nextString();
                        else if (name.equals("message"))
                            message = json.nextString();
                    }
                    json.endObject();
                }
                catch (Exception exc)
                {
                    ErrorLogger.getInstance(UpdateProfile.this);
                    ErrorLogger.writeToErrorLog(exc.toString());
                }
                // Reached on success and also after a caught exception. After an exception, status
                // and message are still empty strings, so the user sees an Error dialog with no
                // text.
                publishProgress(status, message);
                // Only status "1" counts as success; any other value leaves the stored password
                // and oldpass unchanged.
                if (!"1".equals(status))
                    return null;
                ContentValues cv_new = new ContentValues();
                cv_new.put("settings_key", "wp_userpass");
                cv_new.put("settings_value", params[0]);
                // replaceData on the settings_key "wp_userpass" stores the new password locally.
                // Updating oldpass as well means a second save in this activity sends the new
                // password as the old one.
                sql_db.replaceData("qrpho_app_settings", cv_new);
                oldpass = params[0];
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values)
            {
                super.onProgressUpdate(values);
                dialog.dismiss();
                AlertDialog diag = new AlertDialog.Builder(UpdateProfile.this).setTitle("1".equals(values[0])?"Success":"Error").setMessage(values[1]).create();
                diag.setCancelable(true);
                diag.setCanceledOnTouchOutside(true);
                diag.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                diag.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) { super.onPostExecute(null); }
        }.execute(password.getText().toString());
    }

    /**
     * Each call flips passShown. True shows the text plainly with the visibility-off icon; false
     * masks it again with the visibility icon.
     */
    public void togglePassword(View view)
    {
        passShown = !passShown;
        if (passShown)
        {
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
        }
        else
        {
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
        }
    }
}
