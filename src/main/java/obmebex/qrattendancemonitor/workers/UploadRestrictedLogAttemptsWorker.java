/*
 * Uploads a single restricted log attempt, described by the worker's input Data, as a form POST to
 * the server's admin-ajax endpoint. doWork builds the body from the input and the stored settings,
 * and sendLogData posts it and reads the JSON status. When the result is not HTTP 200 with status
 * true, the input rowid is inserted into qrpho_missed_immediate_uploads. In both cases the
 * execution log is saved as an IMMEDIATE_UPLOAD event.
 */
package obmebex.qrattendancemonitor.workers;

import android.content.ContentValues;
import android.content.Context;
import android.util.JsonReader;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import obmebex.qrattendancemonitor.AppEventTypes;
import obmebex.qrattendancemonitor.ErrorLogger;
import obmebex.qrattendancemonitor.EventLogger;
import obmebex.qrattendancemonitor.QRphoDBHelper;

public class UploadRestrictedLogAttemptsWorker extends Worker {
    private String server_url;
    public Context context;
    private StringBuilder execution_logs;
    public UploadRestrictedLogAttemptsWorker(Context context, WorkerParameters workerParams){
        super(context, workerParams);
        this.context = context;
        this.execution_logs = new StringBuilder();
    }

    /**
     * params must begin with "&", since they are appended straight after the action field. The
     * method returns the HTTP status only when the body's status is true; a false status or any
     * IOException gives 0. For example, a 200 whose body has status false returns 0.
     */
    private int sendLogData(String params){
        HttpsURLConnection conn;
        URL url; int res_code;
        execution_logs.append("Uploading log data....\r\n");
        try {
            url = new URL(server_url + "wp-admin/admin-ajax.php");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            bos.write("action=upload_restricted_log_attempts" + params);
            bos.flush();
            res_code = conn.getResponseCode(); //will be 200 for success
            // For error statuses getInputStream throws an IOException, which the catch turns into
            // 0.
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);
            json.beginObject();
            String name;
            boolean upload_status = false;
            while (json.hasNext()) {
                name = json.nextName();
                if (name.equals("status")) {
                    upload_status = json.nextBoolean();
                } else if (name.equals("message")) {
                    json.nextString();
                }
            }
            json.endObject();
            // If the body has no status field, the flag stays false, so the call counts as failed.
            if (!upload_status)
                res_code = 0;
        }catch(IOException io){
            // The error is logged under the label "LogDataSyncWorker", with the current time and
            // exception text.
            res_code = 0;
            ErrorLogger.getInstance(context).writeToErrorLogToDB("LogDataSyncWorker: " +
                    new Date() + " >>> " + io.toString());
        }
        return res_code;
    }

    @Override
    public Result doWork() {
        execution_logs.append("Immediate Upload started....\r\n");
        // Stays failure unless the upload returns exactly 200.
        Result ret = Result.failure();
        Data input_data = getInputData();
        String staff_id = input_data.getString("staff_id");
        String the_date = input_data.getString("the_date");
        String log_mode = input_data.getString("log_mode");
        String loc_id = input_data.getString("loc_id");
        String op_mode = input_data.getString("op_mode");
        String app_version = input_data.getString("app_version");
        String e_id = input_data.getString("e_id");
        // Defaults to 0 when rowid is absent; the same value is sent as att_id and recorded on
        // failure.
        long rowid = input_data.getLong("rowid", 0);
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String, String> settings = helper.loadAppSettings();
        server_url = settings.get("SERVER_URL");
        String iid = settings.get("device_install_id");
        // A missing setting comes back null and is sent as the text "null".
        String dev = settings.get("MAC_IDS");

        // Each field uses array syntax with one element, so the server receives one-element arrays
        // for a single attempt.
        StringBuilder buff = new StringBuilder();
        buff.append("&staff_id[]=").append(staff_id);
        buff.append("&the_date[]=").append(the_date);
        buff.append("&log_mode[]=").append(log_mode);
        buff.append("&loc_id[]=").append(loc_id);
        buff.append("&device[]=").append(dev);
        buff.append("&op_mode[]=").append(op_mode);
        buff.append("&app_version[]=").append(app_version);
        buff.append("&iid[]=").append(iid);
        buff.append("&att_id[]=").append(rowid);
        buff.append("&e_id[]=").append(e_id);
        // sendLogData has already turned a false body status or an IO error into 0, so reaching
        // this branch means the status was true and the code was 200.
        if(sendLogData(buff.toString()) == HttpURLConnection.HTTP_OK){
            ret = Result.success();
        }
        else{
            // On failure, only the attempt's rowid is kept, as att_id in
            // qrpho_missed_immediate_uploads.
            ContentValues cvs = new ContentValues();
            cvs.put("att_id", input_data.getLong("rowid", 0));
            helper.insertData("qrpho_missed_immediate_uploads", cvs);
        }
        // Written after either outcome, so every run leaves an IMMEDIATE_UPLOAD event with its
        // step text.
        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.IMMEDIATE_UPLOAD,
                execution_logs.toString());
        return ret;
    }
}
