/*
 * Runs under WorkManager to re-upload attendance photos that the server lists as broken, reporting
 * steps as progress Data under the PROGRESS key. doWork reads the server URL, install id and
 * device id from the app settings. It then fills the shared imgs list through
 * checkBrokenPhotoCaptures and uploads each entry whose file exists through uploadAttPhotoCapture.
 * compressImages and sendZipFile offer another path: pack images plus a JSON log into a zip file,
 * then post that file Base64-encoded. Failures are written to the error log, and the worker
 * reports success.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.QRphoDataSync.StaffImageUpload;

public class PhotoCleanupWorker extends Worker
{

    private Context context;
    private Handler handler;
    /**
     * Filled by checkBrokenPhotoCaptures and read afterwards by doWork, so that call must come
     * first; entries are only ever added, never cleared, during one run.
     */
    private final ArrayList<StaffImageUpload> imgs;
    private ArrayList<String> missing_images;
    /**
     * Key under which every step message is published with setProgressAsync.
     */
    private static final String PROGRESS = "PROGRESS";

    public PhotoCleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        missing_images = new ArrayList<String>();
        imgs = new ArrayList<>();
    }

    /**
     * Builds and shows the notification on the main looper. It always uses MainActivity.NOTIF_ID,
     * so each call replaces the notification shown before.
     */
    private void notifySystem(String title, String message)
    {
        handler.post(() -> {
            NotificationCompat.Builder notif = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_qp_notif_logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManagerCompat notifmgr = NotificationManagerCompat.from(context);
            notifmgr.notify(MainActivity.NOTIF_ID, notif.build());
        });
    }

    /**
     * Makes at most two attempts to post one image as a URL-encoded form field. Each attempt
     * re-encodes the file as JPEG at quality 100 and Base64-encodes it. Returns 200 on success and
     * 0 otherwise; an IOException counts as one failed attempt.
     */
    private int uploadAttPhotoCapture (StaffImageUpload siu, String SERVER_URL)   {
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Uploading image: " + siu.getImageUrl()).build());

        int retry_count = 0, max_retry = 2, res = 0;
        File image_file;
        String sid, eid;
        HttpsURLConnection conn;

        do {
            image_file = siu.getImageFile();
            sid = siu.getStaffId();
            eid = siu.getEntryId();
            try
            {
                //Open a HTTPS connection to the URL
                conn = (HttpsURLConnection) (new URL(SERVER_URL + "wp-admin/admin-ajax.php")).openConnection();
                //set headers
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

                FileInputStream fis = new FileInputStream(image_file);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                // A file that cannot be decoded ends the loop with 0 and no retry.
                if (bmp == null) break;
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);

                bos.write("image_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8")
                        + "&file_name=" + image_file.getName()
                        +"&action=upload_image"
                        +"&staff_id="+sid
                        +"&e_id="+eid
                );

                //Flush Stream  to get response
                bos.flush();

                int res_code = conn.getResponseCode();
                if (res_code == HttpsURLConnection.HTTP_OK) {
                    // Setting the counter to 100 ends the do-while after a success.
                    retry_count = 100;
                    res = res_code;
                }
                else {
                    if (++retry_count > max_retry) Log.e("Upload Attendance::", "Max Allowed Retry reached. Exiting Upload task.");
                    else Log.e("Upload Attendance::", conn.getResponseMessage() + " --> Retrying...");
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
     * Writes a zip into the app's files directory. It holds an img/ folder entry, then each
     * decodable image as a JPEG at quality 50, then a log_data entry with a JSON array of e_id,
     * staff_id and staff_image objects for the images that were written. Throws on file or JSON
     * errors.
     */
    private File compressImages(QRphoDBHelper sql_db, ArrayList<StaffImageUpload> staff_images) throws IOException, JSONException {
        HashMap<String, String> settings_dict = sql_db.loadAppSettings();
        String auto_backup_location = settings_dict.get("auto_backup_location");

        // Stripping every non-digit from the formatted time leaves a file name made only of
        // digits, which changes from one call to the next as time passes.
        File file = new File(getApplicationContext().getFilesDir(), TimeKeeper.DATETIME_FORMAT.format(new Date()).replaceAll("\\D", ""));

        FileOutputStream out = new FileOutputStream(file);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        FileInputStream fis;
        Bitmap bmp;
        String eid, sid, img;
        JSONObject obj;
        JSONArray arr = new JSONArray();

        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry log_data = new ZipEntry("log_data");
        ZipEntry e;
        ZipEntry image_folder = new ZipEntry("img/");

        // The directory entry comes first, so the image entries below sit under img/.
        zip.putNextEntry(image_folder);
        zip.closeEntry();

        for (StaffImageUpload staff_image : staff_images) {
            eid = staff_image.getEntryId(); sid = staff_image.getStaffId(); img = staff_image.getFileName();
            e = new ZipEntry("img/"+img);

            fis = new FileInputStream(staff_image.getImageFile());
            bmp = BitmapFactory.decodeStream(fis);
            // An undecodable image is skipped entirely: it gets neither a zip entry nor a log_data
            // record.
            if (bmp == null) continue;
            // The buffer is reused, so it must be emptied before each image; otherwise each entry
            // would also hold the bytes of earlier images.
            bas.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, bas);

            zip.putNextEntry(e);
            zip.write(bas.toByteArray());
            zip.closeEntry();
            zip.flush();

            obj = new JSONObject();
            obj.put("e_id", eid);
            obj.put("staff_id", sid);
            obj.put("staff_image", img);
            arr.put(obj);
        }
        // Written last, so it lists exactly the images that made it into the archive.
        zip.putNextEntry(log_data);
        zip.write(arr.toString().getBytes());
        zip.closeEntry();
        zip.flush();

        bas.close();
        zip.close();

        return file;
    }

    /**
     * Reads the whole zip file into memory and posts it Base64- and URL-encoded with the file
     * name. It makes at most two attempts and returns the last HTTP status. Unlike the image
     * upload, I/O errors are not caught here but thrown to the caller.
     */
    private int sendZipFile(File zip_file, String SERVER_URL) throws Exception
    {
        int response;
        int retry_count = 0;
        int max_retry = 2;

        do {
            //Open a HTTPS connection to the URL
            HttpsURLConnection conn = (HttpsURLConnection) (new URL(SERVER_URL + "wp-admin/admin-ajax.php")).openConnection();
            //set headers
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zip_file));

            byte[] buffer = new byte[1024];
            int read;
            // Copies the file in 1024-byte chunks until read returns -1 at end of file.
            while ((read = bis.read(buffer)) != -1) {
                bas.write(buffer, 0, read);
            }

            bos.write("zip_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8")
                    + "&file_name=" + zip_file.getName()
                    +"&action=upload_img_cleanup_zip"
            );
            bos.flush();

            response = conn.getResponseCode();
            if (response == HttpsURLConnection.HTTP_OK) {
                retry_count = 100;
            }
            else {
                if (++retry_count > max_retry) Log.e("Upload Attendance::", "Max Allowed Retry reached. Exiting Upload task.");
                else Log.e("Upload Attendance::", conn.getResponseMessage() + " --> Retrying...");
            }

            notifySystem("Zip Upload", "Zip Upload Finished.");
            Log.e("Zip Upload::", "Zip Upload Finished.");

            bos.close();
        }
        while (retry_count < max_retry);

        return response;
    }

    /**
     * Posts the broken-image query, appends one StaffImageUpload per object in the returned JSON
     * array to imgs, and returns the HTTP status. I/O failures propagate to doWork.
     */
    private int checkBrokenPhotoCaptures (String iid, String device, String SERVER_URL)
            throws IOException, NullPointerException {

        setProgressAsync(new Data.Builder().putString(PROGRESS, "Checking broken images").build());

        HttpsURLConnection conn = (HttpsURLConnection) (new URL(SERVER_URL + "wp-admin/admin-ajax.php")).openConnection();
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

        // For a status of 400 or above, getInputStream throws an IOException, so such replies
        // reach doWork's catch rather than its status check.
        int response = conn.getResponseCode();

        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);
        String sid, img, eid;

        json.beginArray();

        while (json.hasNext()) {
            sid = ""; img = ""; eid = "";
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
            setProgressAsync(new Data.Builder().putString(PROGRESS, "Receiving server response: - " + img).build());
            Log.e("Broken Capture: ", img);

            // Keys read are id as staff id, image and eid; a missing key leaves "", and the
            // constructor takes the entry id first.
            imgs.add(new StaffImageUpload(eid, sid, img));
        }
        json.endArray();

        return response;
    }

    /**
     * Always returns success, even when the server check or an upload fails, so WorkManager does
     * not retry the work.
     */
    @NonNull
    @Override
    public Result doWork()
    {
        setProgressAsync(new Data.Builder()
                .putString(PROGRESS, "Starting photo cleanup: " )
                .build());

        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String, String> settings = helper.loadAppSettings();
        String SERVER_URL = settings.get("SERVER_URL");
        String iid = settings.get("device_install_id");
        // The device id is read from stored settings here rather than from the hardware.
        String device = settings.get("MAC_IDS");

        int srv_code;

        Log.e("PhotoCleanupWorker", "Starting: "+ TimeKeeper.DATETIME_FORMAT.format(new Date()));
        try {
            srv_code = checkBrokenPhotoCaptures (iid, device, SERVER_URL);

            // The code is reported but the uploads still run on whatever list was parsed.
            if (srv_code != HttpsURLConnection.HTTP_OK) {
                setProgressAsync(new Data.Builder().putString(PROGRESS, "Server responded with: " + srv_code + " error.").build());
            }

            //upload missing images
            if (!imgs.isEmpty()) {
                setProgressAsync(new Data.Builder().putString(PROGRESS, "Initializing Image Upload...").build());
                File f;

                for (StaffImageUpload siu : imgs) {
                    f = siu.getImageFile();
                    // The upload is tried only for files that exist locally; the message follows
                    // only a 200 reply.
                    if (f.exists() && (uploadAttPhotoCapture(siu, SERVER_URL) == HttpsURLConnection.HTTP_OK)) {
                        setProgressAsync(new Data.Builder().putString(PROGRESS, "Deleting image: " + siu.getImageUrl() + " - Deleted").build() );
                    }
                }

            }
            else {
                setProgressAsync(new Data.Builder().putString(PROGRESS, "Received empty list from server..." ).build() );
            }
        }
        catch (Exception e) {
            // Any exception from the check or the upload loop ends the run here; it is written to
            // the error log with the current time.
            ErrorLogger.getInstance(context);
            ErrorLogger.writeToErrorLog("Zipping Images Error: " + new Date() + " >>> " + e.toString());
        }

        return Result.success();
    }
}
