/*
 * Background WorkManager job that retries photo uploads for attendance records listed in
 * qrpho_missed_immediate_uploads. doWork reads the server URL from the app settings, joins each
 * listed row with qrpho_attendance and posts the row's photo through uploadAttPhotoCapture. An
 * HTTP 200 removes the row from the missed-upload table, so rows that fail stay queued for the
 * next run. The job reports success whatever the outcome, and exceptions go to the error log.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.JsonReader;

import androidx.annotation.NonNull;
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

public class QueueDataSyncWorker extends Worker {

    public static final String TAG = "QueueDataSyncWorker";
    private Context context;
    private ArrayList<QRphoDataSync.StaffImageUpload> imgs;
    private String server_url;
    private ArrayList<QRphoDataSync.StaffImageUpload> skipped_items = new ArrayList<>();

    public QueueDataSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        imgs = new ArrayList<>();
    }

    /**
     * Returns the HTTP status code, or 0 when no readable image file is found, the image cannot be
     * decoded, or an IOException occurs before a response.
     */
    private int uploadAttPhotoCapture(String eid, String staff_id, String iurl){
        int response = 0;
        try {
            // server_url is used directly as a prefix, so it must end with a slash. Without a
            // SERVER_URL setting the URL is invalid, and the resulting exception is logged and 0
            // is returned.
            URL url = new URL(server_url + "wp-admin/admin-ajax.php");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            File image_file, image_file2;
            image_file = new File(iurl);
            // The stored path is tried first, then a file of the same name in the app's files
            // directory.
            image_file2 = new File(context.getFilesDir(), image_file.getName());
            if(!image_file.exists() || !image_file.canRead()){
                if(!image_file2.exists() || !image_file2.canRead()){
                    return 0;
                }
                else image_file = image_file2;
            }
            FileInputStream fis = new FileInputStream(image_file);
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            if(bmp == null) return 0;
            bmp.compress(Bitmap.CompressFormat.JPEG,100,bas);
            // The body is form-encoded. The image is recompressed as a JPEG at quality 100, Base64
            // encoded and then URL-encoded, followed by the file name, action, staff id and e_id,
            // which are not URL-encoded.
            bos.write("image_data=".concat(URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8")).concat("&file_name=").concat(image_file.getName()).concat("&action=upload_image_new&staff_id=").concat(staff_id).concat("&e_id=").concat(eid));
            bos.flush();
            // The status code is returned even when the JSON status is false, so the caller
            // removes the queue row on any 200.
            response = conn.getResponseCode();
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);
            json.beginObject();
            boolean upload_status = false;
            while (json.hasNext()) {
                String name = json.nextName();
                // The response is read as one JSON object with a boolean status and a message
                // string, which is skipped.
                if (name.equals("status")) {
                    upload_status = json.nextBoolean();
                } else if (name.equals("message")) {
                    json.nextString();
                }
            }
            json.endObject();
            // When status is true, the copy in the files directory is deleted if present, even if
            // the upload read the file from the original path.
            if (upload_status) {
                if (image_file2 != null && image_file2.exists() && image_file2.canRead())
                    image_file2.delete();
            }
            bos.close();
        } catch (IOException io) {
            ErrorLogger.getInstance(context);
            ErrorLogger.writeToErrorLog("QueueUploadError: "+new Date()+" >>> " + io.toString());
        }
        return response;
    }

    @NonNull
    @Override
    public Result doWork() {
        DeviceInfoSyncWorker.getMacAddress(context);
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String,String> settings = helper.loadAppSettings();
        SQLiteDatabase sqlite = helper.getReadableDatabase();
        server_url = settings.get("SERVER_URL");
        try(Cursor c = sqlite.rawQuery("SELECT staff_id, the_date, log_mode, staff_image, loc_id, op_mode," +
                " cc, A.att_id, app_version, e_id FROM qrpho_attendance A INNER JOIN " +
                "qrpho_missed_immediate_uploads F ON A.att_id=F.att_id", new String[0])){
            while (c.moveToNext()){
                // Column indexes follow the SELECT list: 0 is staff_id, 3 staff_image, 7 att_id
                // and 9 e_id.
                int eid = c.getInt(9);
                String sid = c.getString(0);
                String img = c.getString(3);
                // Rows with no photo path are skipped and stay queued.
                if(img != null && !img.isEmpty()){
                    int response = uploadAttPhotoCapture(""+eid, sid, img);
                    if(response == HttpsURLConnection.HTTP_OK){
                        sqlite.delete("qrpho_missed_immediate_uploads", "att_id=?", new String[]{""+c.getInt(7)});
                    }
                }
            }
        } catch (Exception e){
            ErrorLogger.getInstance(context);
            ErrorLogger.writeToErrorLog("QueueUploadError: "+getClass().getName()+new Date()+" >>> " + e.toString());
        }
        return Result.success();
    }
}
