/*
 * Finds attendance photos that the server reports as broken and uploads the matching local image
 * files again, reporting progress to an optional StorageNag dialog. onPreExecute cancels the task
 * when no connected network exists. doInBackground asks the server for the broken list through
 * checkBrokenPhotoCaptures, then calls uploadAttPhotoCapture for each entry whose file exists.
 * Progress travels as String pairs of message and percent through publishProgress to
 * onProgressUpdate on the main thread. onPostExecute closes the dialog state.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import obmebex.qrattendancemonitor.QRphoDataSync.StaffImageUpload;

/**
 * The String progress values hold a message first and an optional whole-number percent second, as
 * parsed in onProgressUpdate.
 */
public class PhotoCleanupTask extends AsyncTask<Void, String, Void>
{

    private Context context;
    /**
     * May be null; every UI method checks it before use, so the task also runs without a dialog.
     */
    private StorageNag storage_nag;

    public PhotoCleanupTask(Context context, StorageNag storage_nag)
    {
        this.context = context;
        this.storage_nag = storage_nag;
    }

    /**
     * Posts a form request and reads the reply as a JSON array of objects, building one
     * StaffImageUpload per object. An IOException during the request or parsing is swallowed, and
     * the entries parsed up to that point are returned, so the caller may get an empty or partial
     * list.
     */
    private ArrayList<StaffImageUpload> checkBrokenPhotoCaptures (String iid, String device){

        ArrayList<StaffImageUpload> imgs = new ArrayList<>();

        try   {
            HttpsURLConnection conn = (HttpsURLConnection) (new URL(QRphoDataSync.SERVER_URL + "wp-admin/admin-ajax.php")).openConnection();
            //set headers
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

            bos.write("action=check_broken_link_images"
                    + "&device=" + device
                    +"&iid=" + iid
                    +"&with_eids=1"
                    );
            bos.flush();

            // Reading the status sends the request; the code and message are not checked, and the
            // body is read whatever the status is.
            conn.getResponseCode();
            conn.getResponseMessage();

            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);
            String sid;
            String img;
            String eid;

            json.beginArray();

            while (json.hasNext()) {
                sid = "";
                img = "";
                eid = "";

                json.beginObject();
                while (json.hasNext()) {
                    String name = json.nextName();
                    if (name.equals("id")) {
                        sid = json.nextString();
                    }
                    else if (name.equals("image")) {
                        img = json.nextString();
                    }
                    else if (name.equals("eid")) {
                        eid = json.nextString();
                    }

                }
                json.endObject();
                Log.e("Broken Capture: ", img);

                // The constructor takes the entry id first, then the staff id, then the image; a
                // key absent from an object leaves its value as "".
                imgs.add(new StaffImageUpload(eid, sid, img));
            }
            json.endArray();

        }
        catch (IOException e) {
        }
        return imgs;
    }

    /**
     * Makes at most two attempts to post one image as a URL-encoded form field and returns 200 on
     * success or 0 otherwise. Each attempt reads the file, re-encodes it as JPEG at quality 100,
     * Base64-encodes that and URL-encodes the result so the encoded text stays inside the
     * image_data field. An IOException counts as a failed attempt.
     */
    private int uploadAttPhotoCapture (StaffImageUpload siu)   {
        int retry_count = 0, max_retry = 2, res = 0;
        File image_file;
        String sid, eid, image_file_name;
        HttpsURLConnection conn;

        do {
            image_file = siu.getImageFile();
            image_file_name = image_file.getName();
            sid = siu.getStaffId();
            eid = siu.getEntryId();

            try
            {
//              Open a HTTPS connection to the URL
                conn = (HttpsURLConnection) (new URL(QRphoDataSync.SERVER_URL + "wp-admin/admin-ajax.php")).openConnection();

//              set headers
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

                FileInputStream fis = new FileInputStream(image_file);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                // An undecodable file ends the loop at once with res still 0, with no retry.
                if (bmp == null) break;
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);

                publishProgress("Uploading Image: " + image_file_name);
                // Base64.DEFAULT inserts line breaks into the encoded text.
                bos.write("image_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8")
                        + "&file_name=" + image_file_name
                        +"&action=upload_image"
                        +"&staff_id="+sid
                        +"&e_id="+eid
                );

//              Flush Stream  to get response
                bos.flush();

                int res_code = conn.getResponseCode();
                if (res_code == HttpsURLConnection.HTTP_OK) {
                    // Pushing the counter past max_retry ends the do-while after a success.
                    retry_count = 100;
                    res = res_code;
                }
                else {
                    if (++retry_count > max_retry) Log.e("ATUploadAttendance::", "Max Allowed Retry reached. Exiting Upload task.");
                    else Log.e("ATUploadAttendance::", conn.getResponseMessage() + " --> Retrying...");
                }
                bos.close();
            }
            catch (IOException e)
            {
                // a failed attempt counts as a retry
                retry_count++;
            }
        }
        while (retry_count < max_retry);

        return res;
    }

    /**
     * Runs off the main thread. The percent is counter times 100 over the list size, rounded; with
     * three images it goes 33, 67, 100.
     */
    @Override
    protected Void doInBackground(Void... voids)
    {
        String device = DeviceInfoSyncWorker.getMacAddress(context);
        publishProgress("Checking image list from server");

        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String, String> settings = helper.loadAppSettings();
        String iid = settings.get("device_install_id");
        File f;
        int counter = 1;

        ArrayList<StaffImageUpload> imgs = checkBrokenPhotoCaptures(iid, device);
        int max_data = imgs.size();

        if (!imgs.isEmpty()) {
            publishProgress("Initializing Image Upload...", "0");
            for (StaffImageUpload siu : imgs) {
                f = siu.getImageFile();

                // Short-circuit evaluation means a missing file is never uploaded; the same
                // message is shown for a missing file and for a failed upload.
                if (!f.exists() || (uploadAttPhotoCapture(siu) != HttpsURLConnection.HTTP_OK)) {
                    publishProgress("File: "+f.getName()+ " Not Found!");
                }
                // The empty message makes onProgressUpdate leave the text as it is and move only
                // the progress bar.
                publishProgress("", ""+Math.round(counter++ * 100f / max_data));
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        ConnectivityManager con_manage = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();

        // A null NetworkInfo means no active network; cancelling here keeps the upload work from
        // running.
        if (inf == null || !inf.isConnected()) {
            cancel(true);
        }

        if (storage_nag != null) {
            // The dialog controls change only for a task that will run, so a cancelled task leaves
            // the dialog as it was.
            if (!isCancelled()) {
                storage_nag.toggleConfirmButton(false);
                storage_nag.toggleProgressBar(true);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);

        if (storage_nag != null) {
            // A null or empty message keeps the text currently shown.
            if (values[0] != null && !values[0].isEmpty()) {
                storage_nag.setAlertMessage(values[0]);
            }

            if (values.length > 1) {
                if (values[1] != null) {
                    // The second value must be an integer string, which doInBackground produces
                    // through Math.round.
                    storage_nag.setProgress(Integer.parseInt(values[1]));
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void unused)
    {
        super.onPostExecute(unused);

        if (storage_nag != null) {
            // Restores the dialog after the work: hides the progress bar and enables dismissal.
            storage_nag.setAlertMessage("Done!");
            storage_nag.toggleProgressBar(false);
            storage_nag.toggleDismissButton(true);
        }
    }

}
