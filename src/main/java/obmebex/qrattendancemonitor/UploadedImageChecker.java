/*
 * Runs as a background WorkManager job that asks the server which of this device's attendance
 * photos are broken, then uploads those photos again. doWork reads the server address and install
 * id from the app settings. checkBrokenPhotoCaptures posts the query and fills imgs with one entry
 * per broken image. doWork then calls uploadAttPhotoCapture for each entry that still has a file
 * on the device. Both requests go to the same admin-ajax endpoint and differ in their form fields.
 * imgs is the state the two steps share, so the check must run before the uploads.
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

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class UploadedImageChecker extends Worker {

    private final Context context;
    private final Handler handler;
    private final ArrayList<QRphoDataSync.StaffImageUpload> imgs;
    private StringBuilder execution_logs;
    private static final String PROGRESS = "PROGRESS";

    public UploadedImageChecker(Context context, WorkerParameters workerParams) {

        super(context, workerParams);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        imgs = new ArrayList<>();
        execution_logs = new StringBuilder();

    }

    /**
     * Posts the device and install id and parses the reply, a JSON array of objects, into imgs.
     * Only id, image and eid are stored, and a missing key leaves its field as an empty string.
     * The status code is read before the body. A status of 400 or above makes getInputStream
     * throw, so the caller then gets an IOException instead of a return value.
     */
    private int checkBrokenPhotoCaptures(String iid, String device, String SERVER_URL) throws IOException, NullPointerException {
        execution_logs.append("Requesting list from server..\r\n");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL+"wp-admin/admin-ajax.php").openConnection();
        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        bos.write("action=check_broken_link_images&device="+device+"&iid="+iid+"&with_eids=1");
        bos.flush();
        // getResponseCode sends the request and waits for the reply; the code is returned
        // unchanged once the body has been parsed.
        int response = conn.getResponseCode();

        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);
        json.beginArray();

        while (json.hasNext()) {
            String sid = "";
            String img = "";
            String eid = "";
            json.beginObject();
            while (json.hasNext()) {
                String name = json.nextName();
                if (name.equals("id")) {
                    sid = json.nextString();
                } else if (name.equals("image")) {
                    img = json.nextString();
                } else if (name.equals("eid")) {
                    eid = json.nextString();
                }
            }
            json.endObject();

            imgs.add(new QRphoDataSync.StaffImageUpload(eid, sid, img));
            Log.e("ImageChecker","Broken Image: "+img);

        }
        json.endArray();
        return response;

    }

    /**
     * Uploads one photo, re-encoded as JPEG at quality 100 and Base64 in a form body. Returns the
     * HTTP status, or 0 when neither copy of the file is readable or decodable, or an IOException occurs.
     */
    private int uploadAttPhotoCapture(QRphoDataSync.StaffImageUpload siu, String SERVER_URL){

        int res_code = 0;
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Holds the re-encoded JPEG so it can be Base64-encoded as a whole before the form
            // body is written.
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

            String sid = siu.getStaffId();
            String eid = siu.getEntryId();
            File image_file = siu.getImageFile();
            // Fallback copy of the image in the app's private files directory
            File image_file_in_appdir = new File(context.getFilesDir(), image_file.getName());

            // The original path is tried first; the private-files copy is used only when the
            // original is missing or unreadable. A file that exists but fails to decode returns 0
            // at once, without trying the other copy.
            if (image_file.exists() && image_file.canRead()) {

                FileInputStream fis = new FileInputStream(image_file);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                if (bmp == null) return 0;
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);
                bos.write("image_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + image_file.getName() + "&action=upload_image_new&staff_id=" + sid + "&e_id=" + eid);
                bos.flush();
                res_code = conn.getResponseCode();
                bos.close();
            }else if (image_file_in_appdir.exists() && image_file_in_appdir.canRead()) {

                FileInputStream fis = new FileInputStream(image_file_in_appdir);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                if (bmp == null) return 0;
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);
                bos.write("image_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + image_file_in_appdir.getName() + "&action=upload_image_new&staff_id=" + sid + "&e_id=" + eid);
                bos.flush();
                res_code = conn.getResponseCode();
                bos.close();
            }else {

                return 0;
            }

            // The reply is a JSON object; message is read only to move the reader past it, and
            // status alone decides what happens next.
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);
            json.beginObject();
            boolean upload_status = false;
            while (json.hasNext()) {
                String name = json.nextName();
                if (name.equals("status")) {
                    upload_status = json.nextBoolean();
                } else if (name.equals("message")) {
                    json.nextString();
                }
            }
            json.endObject();

            // A confirmed upload deletes only the private-files copy and leaves the original file
            // in place; on a false status both files stay.
            if (upload_status) {
                if (image_file_in_appdir.exists() && image_file_in_appdir.canRead()) {
                    image_file_in_appdir.delete();
                }
            }
        }catch (IOException e){}

        // An IOException is swallowed, so the result is whatever res_code held: 0 if the failure
        // came before a status was read, otherwise that status.
        return res_code;
    }

    @Override
    public Result doWork() {

        // SERVER_URL is placed directly before the path, so it must end with a slash. With no
        // setting stored, the string becomes "nullwp-admin/admin-ajax.php", which has no protocol;
        // the URL constructor then throws and the catch below handles it.
        String device = DeviceInfoSyncWorker.getMacAddress(context);
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String, String> settings = helper.loadAppSettings();
        String SERVER_URL = settings.get("SERVER_URL");
        String iid = settings.get("device_install_id");
        execution_logs.append("Image Check starting..\r\n");

        try {

            int srv_code = checkBrokenPhotoCaptures(iid,device,SERVER_URL);

            // A status other than 200 that still came with a readable body asks WorkManager to run
            // the job again later. The upload results below are ignored and do not change the
            // outcome.
            if (srv_code != HttpsURLConnection.HTTP_OK) {

                return Result.retry();
            }

            if (!imgs.isEmpty()) {

                for (QRphoDataSync.StaffImageUpload siu : imgs) {

                    // Entries with neither the original file nor its private-files copy are skipped.
                    if (siu.getImageFile().exists() || new File(context.getFilesDir(), siu.getFileName()).exists()) {
                        uploadAttPhotoCapture(siu, SERVER_URL);
                    }else {

                        Log.e("ImageChecker","Image "+ siu.getFileName()+" not found");
                    }

                }
            }

        } catch (Exception e) {
            // Any failure is logged here and to the database error log. The job still returns
            // success after the finally block, so only the non-200 path above schedules a retry.
            Log.e("ImageChecker",new Date()+" >>> "+e.toString());
            ErrorLogger.getInstance(context).writeToErrorLogToDB("ImageChecker: "+new Date()+" >>> "+e.toString());

        } finally {

            execution_logs.append("Image Check finished..\r\n");
            Log.e("ImageChecker","Finishing: "+ TimeKeeper.DATETIME_FORMAT.format(new Date()));
        }

        return Result.success();
    }
}
