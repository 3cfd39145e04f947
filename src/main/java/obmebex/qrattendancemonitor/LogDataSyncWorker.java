/*
 * Uploads one attendance record and its photo to the server, then reports whether both uploads
 * succeeded. doWork reads the record from the work input and the server address from saved
 * settings, then calls sendLogData and uploadAttPhotoCapture in that order. Both calls share
 * server_url and execution_logs. If the photo upload returns 0, the photo is handed to another app
 * package by broadcast. Unless both calls return HTTP 200, the record's row id is saved to a
 * missed-uploads table, and the collected log text is always written as one event.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.JsonReader;

import androidx.work.Data;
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

public class LogDataSyncWorker extends Worker {
    /**
     * Prefix for every entry this worker writes to the error log.
     */
    public final static String TAG = "LogDataSyncWorker";
    /**
     * Assigned in doWork from the SERVER_URL setting before either upload method runs; both append
     * "wp-admin/admin-ajax.php" directly, so the stored value must end with a slash.
     */
    private String server_url;
    private Context context;
    /**
     * Progress lines from doWork and both upload methods collect here and are written as a single
     * event at the end of doWork.
     */
    private StringBuilder execution_logs;

    public LogDataSyncWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        context = appContext;
        execution_logs = new StringBuilder();
    }

    /**
     * Returns the HTTP status of the photo upload. Returns 0 when neither iurl nor a file of the
     * same name in the app's files directory is readable, when the image cannot be decoded, or on
     * any IOException. A server reply of status false does not change the returned code.
     */
    private int uploadAttPhotoCapture(String eid, String staff_id, String iurl) {
        int response;
        try {
            HttpsURLConnection conn = (HttpsURLConnection)(new URL(server_url+"wp-admin/admin-ajax.php")).openConnection();

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            conn.setDoOutput(true);
            conn.setDoInput(true);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

            // image_file2 is a file with the same name in the app's files directory; it serves as
            // the fallback source and is the only copy deleted after a successful upload.
            File image_file = new File(iurl), image_file2 = new File(context.getFilesDir(), image_file.getName());

            if(!image_file.exists() || !image_file.canRead()) {
                if(image_file2.exists() && image_file2.canRead()) image_file = image_file2;
                else return 0;
            }

            FileInputStream fis = new FileInputStream(image_file);

            String fname = image_file.getName();
            execution_logs.append("Uploading image file (").append(fname).append(" - ").append(image_file.length()).append(" bytes").append(")..\r\n");

            // Decoding and recompressing at JPEG quality 100 means the server gets JPEG bytes
            // whatever the source format; decodeStream returns null for unreadable image data,
            // which yields 0.
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            if(bmp == null) return 0;
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);
            // The Base64 text is URL-encoded because Base64.DEFAULT output contains '+', '/', '='
            // and line breaks, which would corrupt a form-urlencoded body; file_name, staff_id and
            // e_id are sent as they are.
            bos.write("image_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + fname + "&action=upload_image_new&staff_id=" + staff_id + "&e_id=" + eid);

            bos.flush();
            // Reading the status code completes the request; this value is returned even if the
            // JSON below reports failure.
            response = conn.getResponseCode();

            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);

            boolean upload_status = false;

            // The reply must be a JSON object; "status" sets upload_status and "message" is read
            // and discarded.
            json.beginObject();
            while(json.hasNext()) {
                String name = json.nextName();
                if(name.equals("status")) {
                    upload_status = json.nextBoolean();
                }
                else if(name.equals("message")) {
                    json.nextString();
                }
            }
            json.endObject();

            // The file at iurl itself is never deleted here, only the files-directory copy when
            // the server reports success.
            if(upload_status) {
                if (image_file2.exists() && image_file2.canRead())
                    image_file2.delete();
            }

            bos.close();
        }
        catch(IOException io) {
            // An IOException from connecting, writing or parsing the reply makes the result 0, the
            // same value used for a missing or undecodable file.
            response = 0;
            ErrorLogger.getInstance(context).writeToErrorLogToDB(TAG + ": " + new Date() + " >>> " + io.toString());
        }
        return response;
    }

    /**
     * Posts one attendance record and returns the HTTP status, or 0 when the request fails or the
     * reply's status is not true; params is appended right after the action field, so it must
     * begin with "&".
     */
    private int sendLogData(String params) {
        int res_code;
        execution_logs.append("Uploading log data....\r\n");
        try {
            HttpsURLConnection conn = (HttpsURLConnection) ((new URL(server_url + "wp-admin/admin-ajax.php")).openConnection());

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            bos.write("action=bulk_upload_attendance2" + params);
            bos.flush();
            res_code = conn.getResponseCode();

            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);

            boolean upload_status = false;

            json.beginObject();
            while (json.hasNext()) {
                String name = json.nextName();
                if (name.equals("status")) {
                    upload_status = json.nextBoolean();
                } else if (name.equals("message")) {
                    json.nextString();
                }
            }
            json.endObject();

            // A 200 reply with "status": false (or no status key) is reported as 0, so doWork
            // treats it as a failed upload.
            if(!upload_status) {
                res_code = 0;
            }
        }
        catch(IOException io) {
            res_code = 0;
            ErrorLogger.getInstance(context).writeToErrorLogToDB(TAG + ": " + new Date() + " >>> " + io.toString());
        }
        return res_code;
    }

    @Override
    public Result doWork() {
        execution_logs.append("Immediate Upload started....\r\n");
        // Starts as failure and becomes success only when both uploads return 200.
        Result result = Result.failure();
        Data input_data = getInputData();
        // Missing input keys come back as null, and StringBuilder appends them as the text "null"
        // in the request.
        String staff_id = input_data.getString("staff_id"), the_date = input_data.getString("the_date"), log_mode = input_data.getString("log_mode"), staff_image = input_data.getString("staff_image");
        String loc_id = input_data.getString("loc_id"), op_mode = input_data.getString("op_mode"), cc = input_data.getString("cc"), app_version = input_data.getString("app_version");
        String e_id = input_data.getString("e_id"), gps = input_data.getString("gps");
        long rowid = input_data.getLong("rowid", 0);
        String loc_name = input_data.getString("loc_name");
        File f = new File(staff_image);

        String dev = DeviceInfoSyncWorker.getMacAddress(context), cc2 = MainActivity.obfuscate(("" + f.length()).getBytes());
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String,String> settings = helper.loadAppSettings();
        // server_url must be set here, before sendLogData and uploadAttPhotoCapture, because both
        // build their URL from it.
        server_url = settings.get("SERVER_URL");
        String iid = settings.get("device_install_id");

        StringBuilder buff = new StringBuilder();
        // Each field is sent as "&name[]=value" without URL encoding, and rowid goes out as
        // att_id; together with the action prefix this forms the whole request body.
        buff.append("&staff_id[]=").append(staff_id).append("&the_date[]=").append(the_date).append("&log_mode[]=").append(log_mode).append("&staff_image[]=").append(staff_image);
        buff.append("&loc_id[]=").append(loc_id).append("&device[]=").append(dev).append("&op_mode[]=").append(op_mode).append("&cc1[]=").append(cc).append("&cc2[]=").append(cc2);
        buff.append("&app_version[]=").append(app_version).append("&iid[]=").append(iid).append("&att_id[]=").append(rowid).append("&gps[]=").append(gps);
        buff.append("&e_id[]=").append(e_id).append("&loc_name[]=").append(loc_name);

        // Both uploads run even if the first one fails, so a photo can arrive without its log
        // entry and the other way round.
        int log_response = sendLogData(buff.toString());
        int photo_response = uploadAttPhotoCapture(e_id, staff_id, staff_image);

        // When the photo upload returns 0, the image path is broadcast to a separate package with
        // one emp_info entry joined by "|||", for example e_id 7, staff 12 and file a.jpg give
        // "7|||12|||a.jpg".
        if(photo_response == 0) {
            ArrayList<String> emp_info = new ArrayList<>(), image_list = new ArrayList<>();
            emp_info.add(e_id+"|||"+staff_id+"|||"+f.getName());
            image_list.add(staff_image);

            Intent intent = new Intent("com.qrpho.imagechecker.SEND_IMAGE_TO_SERVER2");
            intent.setPackage("com.qrpho.imagechecker");
            intent.putExtra("SERVER_URL", server_url);
            intent.putStringArrayListExtra("emp_info", emp_info);
            intent.putStringArrayListExtra("image_list", image_list);
            context.sendBroadcast(intent);
        }

        // Both codes must equal 200; for example, log 200 and photo 0 fails. Result.failure()
        // tells WorkManager not to retry, so the missed-uploads row is what keeps the record for a
        // later attempt.
        if(log_response == photo_response && log_response == HttpsURLConnection.HTTP_OK) result = Result.success();
        else {
            ContentValues cvs = new ContentValues();
            // The same rowid sent as att_id is stored, with 0 when the input had none.
            cvs.put("att_id", input_data.getLong("rowid", 0));
            helper.insertData("qrpho_missed_immediate_uploads", cvs);
        }

        execution_logs.append("Immediate Upload finished....\r\n");
        // The log is written on every path, success or failure.
        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.IMMEDIATE_UPLOAD, execution_logs.toString());
        return result;
    }
}
