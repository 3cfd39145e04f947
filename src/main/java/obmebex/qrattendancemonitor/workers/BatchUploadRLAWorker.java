/*
 * Uploads restricted log attempt rows from the local SQLite table for a date range as one zipped
 * JSON payload. doWork works out the range from the input mode or the date inputs, and refuses to
 * run during set hours unless perform_check is false. compressToFile then writes the cursor rows
 * into a single-entry zip in app storage, and sendZipFile Base64- and URL-encodes that zip into a
 * form POST to the server's admin-ajax endpoint. Whatever the outcome, the zip is deleted
 * afterwards. Progress goes to setProgressAsync, while the step text gathered in execution_logs is
 * saved as one app event at the end. The result is success only for HTTP 200.
 */
package obmebex.qrattendancemonitor.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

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
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.AppEventTypes;
import obmebex.qrattendancemonitor.DeviceInfoSyncWorker;
import obmebex.qrattendancemonitor.ErrorLogger;
import obmebex.qrattendancemonitor.EventLogger;
import obmebex.qrattendancemonitor.MainActivity;
import obmebex.qrattendancemonitor.QRphoDBHelper;
import obmebex.qrattendancemonitor.QRphoDataSync;
import obmebex.qrattendancemonitor.R;
import obmebex.qrattendancemonitor.TimeKeeper;

public class BatchUploadRLAWorker extends Worker {
    public static final String TAG = "BatchUploadRLAWorker";
    /**
     * Key under which every progress message is published through setProgressAsync, so observers
     * of this work read a single string that is overwritten at each step.
     */
    private static final String PROGRESS = "PROGRESS";
    private Context context;
    private Handler handler;
    private ArrayList<QRphoDataSync.StaffImageUpload> imgs;
    private StringBuilder staff_ids;
    private StringBuilder staff_imgs;
    /**
     * Accumulates CRLF-terminated step messages from doWork, compressToFile and sendZipFile; the
     * text is persisted only by the single writeEventToDB call near the end of doWork.
     */
    private StringBuilder execution_logs;

    private Date curr_time;

    /**
     * Filled only by the catch in doWork; its size and joined text become the worker's output Data
     * on both success and failure.
     */
    private ArrayList<String> errors;
    private ArrayList<QRphoDataSync.StaffImageUpload> skipped_items;

    public BatchUploadRLAWorker(Context context, WorkerParameters wp){
        super(context, wp);
        this.errors = new ArrayList<>();
        this.skipped_items = new ArrayList<>();
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.imgs = new ArrayList<>();
        this.staff_ids = new StringBuilder();
        this.staff_imgs = new StringBuilder();
        this.execution_logs = new StringBuilder();
    }

    /**
     * Builds the notification on the main looper via the Handler. Every call uses the same
     * MainActivity.NOTIF_ID, so a later notification replaces an earlier one, e.g. "Batch Upload
     * Task Done!" replaces "Zip Upload Finished.".
     */
    private void notifySystem(String title, String message){
        handler.post(new Runnable(){
            @Override
            public void run(){
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_qp_notif_logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
            }
        });
    }

    /**
     * Reads the cursor from its current position to the end, using column indexes that must match
     * the SELECT in doWork (0 staff_id, 1 the_date, 2 log_mode, 3 loc_id, 4 op_mode, 5
     * app_version, 6 att_id, 7 e_id; gps at 8 is not read). Any IO or JSON error propagates to
     * doWork, whose finally block deletes the file.
     */
    private File compressToFile(Cursor csr, String iid, String dev) throws Exception {
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Zipping Log Data").build());
        execution_logs.append("Zipping Log Data....\r\n");
        String fname = MainActivity.obfuscate(TimeKeeper.DATETIME_FORMAT.format(new Date()).getBytes());
        File file = new File(context.getFilesDir(), fname);
        JSONArray arr = new JSONArray();

        FileOutputStream out = new FileOutputStream(file);
        ZipOutputStream zip = new ZipOutputStream(out);
        // The archive holds exactly one entry, "log_data", containing the whole JSON document.
        ZipEntry log_data = new ZipEntry("log_data");
        zip.putNextEntry(log_data);
        String sid, dt, op, app_version, att_id;
        int e_id, mode, location;
        // An empty result set still produces a zip holding the device key with an empty array, and
        // that zip is still uploaded.
        while(csr.moveToNext()) {
            sid = csr.getString(0);
            dt = csr.getString(1);
            op = csr.getString(4);
            app_version = csr.getString(5);
            att_id = csr.getString(6);
            e_id = csr.getInt(7);

            // log_mode and loc_id are read as ints, so they go into the JSON as numbers, while the
            // other columns stay strings.
            mode = csr.getInt(2);
            location = csr.getInt(3);

            JSONObject obj = new JSONObject();
            obj.put("staff_id", sid);
            obj.put("the_date", dt);
            obj.put("log_mode", mode);
            obj.put("loc_id", location);
            obj.put("op_mode", op);
            obj.put("app_version", app_version);
            obj.put("iid", iid);
            obj.put("att_id", att_id);
            obj.put("e_id", e_id);

            arr.put(obj);
            Log.e("UBLDW", obj.toString());
        }
        // The top-level object has a single key, dev (the MAC_IDS setting, or "" if absent),
        // mapped to the array of rows.
        JSONObject mobj = new JSONObject();
        mobj.put(dev, arr);
        // getBytes uses the platform default charset.
        zip.write(mobj.toString().getBytes());
        zip.closeEntry();
        zip.flush();
        // Closing the ZipOutputStream writes the zip's central directory and also closes the
        // underlying FileOutputStream, so the file is complete before it is read for upload.
        zip.close();
        Log.e("Zip::", "Zip Finished. " + dev);
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Zipping Finished").build());
        execution_logs.append("Zipping Finished....\r\n");
        return file;
    }

    /**
     * Loads the whole zip into memory and Base64-encodes it. DEFAULT mode inserts a line break
     * every 76 characters, and the result is then URL-encoded, so the body is roughly four thirds
     * of the zip size or more. serverUrl must end with a slash, since the path is appended
     * directly. The method returns the HTTP status without reading the response body, and throws
     * on any connection error.
     */
    private int sendZipFile(File fileUrl, String serverUrl) throws Exception {
        String fname = fileUrl.getName();
        URL url = new URL(serverUrl + "wp-admin/admin-ajax.php");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // Calling getOutputStream connects to the server; the writer uses the default charset.
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

        execution_logs.append("Uploading Zip file" + " (" + fname + " - " + fileUrl.length() + " bytes" + ")..\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Uploading Zip File").build());

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileUrl));
        byte[] b = new byte[1024];
        int read;
        // Copies the file in 1024-byte chunks into the in-memory buffer.
        while((read = bis.read(b)) != -1){
            bas.write(b, 0, read);
        }

        // The action field selects the server-side handler; the file name is sent next to the
        // encoded data.
        bos.write("zip_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") +
                "&file_name=" + fname + "&action=bulk_upload_restricted_log_attempts");
        bos.flush();
        // getResponseCode finishes sending the request and blocks until the status line arrives;
        // doWork's success check depends on this value.
        int response = conn.getResponseCode();
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Uploading Zip File Finished.").build());
        execution_logs.append("Uploading Restricted Log Attempts Zip File Finished....\r\n");
        // This notification is posted whatever status code came back.
        notifySystem("Zip Upload", "Zip Upload Finished.");
        bos.close();
        return response;
    }

    /**
     * Joins the errors with CRLF after each one; with no errors it returns an empty string.
     */
    public String errorString(){
        StringBuilder builder = new StringBuilder();
        for(String s : errors){
            builder.append(s).append("\r\n");
        }
        return builder.toString();
    }

    @Override
    public Result doWork() {
        SQLiteDatabase sqlite;
        int uploadResponse = 0;

        execution_logs.append("Starting Batch Uploading...\r\n");
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        sqlite = helper.getReadableDatabase();
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Starting Batch Uploading...").build());

        HashMap<String, String> settings = helper.loadAppSettings();
        String serverUrl = settings.get("SERVER_URL");
        String iid = settings.get("device_install_id");
        // dev falls back to "" when MAC_IDS is absent, but serverUrl and iid can be null if those
        // settings are missing.
        String dev = settings.getOrDefault("MAC_IDS", "");

        Data inputData = getInputData();
        String mode = inputData.getString("mode");
        String dateFrom = inputData.getString("date_fr");
        String dateTo = inputData.getString("date_to");
        // B7D_ replaces any given dates with today minus seven days through today. Because the
        // query bounds are inclusive, this covers eight calendar dates.
        if(mode.equals("B7D_")){
            Calendar weeklyCal = Calendar.getInstance();
            weeklyCal.add(Calendar.DATE, -7);
            dateFrom = TimeKeeper.DATE_FORMAT.format(weeklyCal.getTime());
            dateTo = TimeKeeper.DATE_FORMAT.format(new Date());
        }
        else if(mode.equals("B1M_")){
            Calendar monthlyCal = Calendar.getInstance();
            monthlyCal.add(Calendar.MONTH, -1);
            dateFrom = TimeKeeper.DATE_FORMAT.format(monthlyCal.getTime());
            dateTo = TimeKeeper.DATE_FORMAT.format(new Date());
        }
        // Time-window checking is on unless the input explicitly sets perform_check to false.
        boolean performCheck = inputData.getBoolean("perform_check", true);
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        String dt = TimeKeeper.DATE_FORMAT.format(today);
        // A missing or empty date input falls back to today, so with no dates and a mode other
        // than B7D_ or B1M_, only today's rows are selected.
        dateFrom = (dateFrom != null && !dateFrom.isEmpty()) ? dateFrom : dt;
        dateTo = (dateTo != null && !dateTo.isEmpty()) ? dateTo : dt;
        // The windows compare whole hours in the device's time zone and include both ends. For
        // example, 6 to 8 blocks 06:00 through 08:59, noon blocks 12:00 to 14:59, and evening
        // blocks 17:00 to 19:59.
        boolean amBusyTime = cal.get(Calendar.HOUR_OF_DAY) >=  6 &&
                cal.get(Calendar.HOUR_OF_DAY) <= 8;

        boolean pmBusyTime = cal.get(Calendar.HOUR_OF_DAY) >=  17 &&
                cal.get(Calendar.HOUR_OF_DAY) <= 19;

        boolean noonTime = cal.get(Calendar.HOUR_OF_DAY) >= 12 &&
                cal.get(Calendar.HOUR_OF_DAY) <= 14;

        // This early return happens before any query, event write or notification, so the message
        // appended here is never persisted, and the failure carries no output data.
        if(performCheck && (amBusyTime || noonTime || pmBusyTime)) {
            execution_logs.append("Cannot perform at busy times of day...\r\n");
            return Result.failure();
        }
        String device = DeviceInfoSyncWorker.getMacAddress(context).replace(":", "");

        StringBuilder buffer = new StringBuilder();
        buffer.append((mode == null ? "zif_" : mode)).append(device).append("_");
        Log.e("UBLD::", "Check mode: " + mode);
        Log.e("UBLD::", device);

        execution_logs.append("Fetching Log Data...\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Fetching Log Data").build());
        File zipFile = null;
        // Try-with-resources closes the cursor after the upload or on an exception. Wrapping both
        // sides in date() compares only the calendar day, so any time of day on dateTo is
        // included.
        try (
                Cursor csr = sqlite.rawQuery("SELECT staff_id, the_date, log_mode, loc_id, op_mode, app_version, att_id, e_id, gps FROM qrpho_restricted_log_attempts WHERE date(the_date)>=date(?) AND date(the_date)<=date(?)",
                        new String[]{dateFrom, dateTo});
        ) {
            zipFile = compressToFile(csr, iid, dev);
            uploadResponse = sendZipFile(zipFile, serverUrl);
        } catch (Exception e) {
            errors.add(e.toString());
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Batch Upload Error: " + this.getClass().getName() +
                    new Date() + " >>> " + e.toString());
        }
        finally{
            // Deletes the temporary zip on both success and failure, so no copy stays in the files
            // directory.
            if(zipFile != null && zipFile.exists())
                zipFile.delete();
        }

        execution_logs.append("Finishing Batch Uploading...\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Finishing Batch Uploading...").build());
        AppEventTypes aet;
        // Maps the mode to an event type: UAD_ is manual, SC_ is command execution, and every
        // other mode, including B7D_ and B1M_, counts as scheduled.
        if(mode.equals("UAD_"))
            aet = AppEventTypes.UPLOADS_MANUAL;
        else if(mode.equals("SC_"))
            aet = AppEventTypes.UPLOADS_COMMAND_EXEC;
        else
            aet = AppEventTypes.UPLOADS_SCHED;

        EventLogger.getInstance(context).writeEventToDB(aet, execution_logs.toString());

        notifySystem("Upload", "Batch Upload Task Done!");

        Data dataOutput = new Data.Builder()
                .putInt("count", errors.size())
                .putString("errors", errorString())
                .build();

        // Only a status of exactly 200 succeeds. A 201, any other code, or the 0 left by an
        // exception all return failure, with the same error data.
        return uploadResponse == HttpURLConnection.HTTP_OK ? Result.success(dataOutput) : Result.failure(dataOutput);
    }
}
