/*
 * Attendance sync step that hands the actual upload to UploadBatchLogDataWorker for the period
 * from the stored sync_date to now, then moves sync_date forward. doWork queues that worker with
 * the date range and returns success at once, without waiting for the upload to finish.
 * uploadAttToServerV2 turns attendance cursor rows into a single form POST and collects their
 * image paths in imgs. updateSyncDate stores curr_time as sync_date through the same settings
 * table.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class UploadLogDataWorker extends Worker
{
    public static final String TAG = "UploadLogDataWorker";

    private Context context;
    private Handler handler;
    /**
     * Filled by uploadAttToServerV2 with one entry for each row that has an image path, tagged
     * with that row's entry id and staff id.
     */
    private ArrayList<QRphoDataSync.StaffImageUpload> imgs;
    private StringBuilder staff_ids, staff_imgs;
    private int max_retry = 2;
    private Date curr_time;

    public UploadLogDataWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        imgs = new ArrayList<>();
        staff_ids = new StringBuilder();
        staff_imgs = new StringBuilder();
    }

    /**
     * Expects cursor columns in this order: 0 staff id, 1 date, 2 log mode, 3 image path, 4
     * location id, 5 op mode, 6 cc1, 7 entry id. Each row appends one set of array fields, such as
     * &staff_id[]=S1&the_date[]=..., to a single body, so all rows go in one request.
     */
    private boolean uploadAttToServerV2(Cursor csr, String server_url) throws IOException, NullPointerException
    {
        StringBuilder buff = new StringBuilder();
        while (csr.moveToNext())
        {
            String sid = csr.getString(0);
            String img = csr.getString(3);
            String dev = DeviceInfoSyncWorker.getMacAddress(context);
            String cc = csr.getString(6);
            String eid = csr.getString(7);
            String att_date = csr.getString(1);
            int log_mode = csr.getInt(2);
            int location = csr.getInt(4);
            String op_mode = csr.getString(5);
            File f = new File(img); String cc2 = MainActivity.obfuscate((f.length() + "").getBytes());
            if (img != null && !img.isEmpty())
                imgs.add(new QRphoDataSync.StaffImageUpload(eid, sid, img));

            buff.append("&staff_id[]="+sid+"&the_date[]="+att_date+"&log_mode[]="+log_mode+"&staff_image[]="+img+"&loc_id[]="+location+"&device[]="+dev+"&op_mode[]="+op_mode+"&cc1[]="+cc+"&cc2[]="+cc2+"&e_id[]="+eid);
        }
        int retry_count = 0;
        boolean success;
        // A 200 ends the loop with success true. Any other code increments retry_count, so at most
        // two attempts are made, and the result of the last attempt is returned.
        do
        {
            HttpsURLConnection conn = (HttpsURLConnection)new URL(server_url + "wp-admin/admin-ajax.php").openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            bos.write("action=bulk_upload_attendance2" + buff.toString());
            bos.flush();

            int response = conn.getResponseCode();
            conn.getResponseMessage();
            if (response == HttpsURLConnection.HTTP_OK)
            {
                retry_count = 100; success = true;
            }
            else
            {
                retry_count++; success = false;
                if (retry_count > max_retry)
                    Log.e("Upload Attendance::", "Max Allowed Retry reached. Exiting Upload task.");
                else
                    Log.e("Upload Attendance::", conn.getResponseMessage() + " --> Retrying...");
            }
        }while (retry_count < max_retry);
        return success;
    }

    /**
     * Writes curr_time, formatted with TimeKeeper.DATETIME_FORMAT, to the sync_date setting.
     */
    private void updateSyncDate(QRphoDBHelper helper) throws NullPointerException
    {
        ContentValues cvs = new ContentValues();
        cvs.put("settings_key", "sync_date");
        cvs.put("settings_value", TimeKeeper.DATETIME_FORMAT.format(curr_time));
        helper.replaceData("qrpho_app_settings", cvs);
    }

    private void notifySystem(String title, String message)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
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

    @Override
    public Result doWork()
    {
        final String device = DeviceInfoSyncWorker.getMacAddress(context).replace(":", "");
        Log.e("Upload-P15M:", "Starting --> " + device);

        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        // The range runs from the last recorded sync_date to the current time, and both bounds are
        // passed as formatted strings.
        final String fr_date_str = helper.loadAppSettings().get("sync_date");
        final String to_date_str = TimeKeeper.DATETIME_FORMAT.format(new Date());

        WorkManager workManager = WorkManager.getInstance(context);
        Data input_data = new Data.Builder()
                .putBoolean("perform_check", false)
                .putString("date_fr", fr_date_str)
                .putString("date_to", to_date_str)
                .putString("mode", "B15m_")
                .build();
        OneTimeWorkRequest upload_request = new OneTimeWorkRequest.Builder(UploadBatchLogDataWorker.class).setInputData(input_data).build();
        // The listener runs on a new single-thread executor as soon as WorkManager finishes the
        // enqueue operation, not when the upload ends. sync_date therefore advances to to_date_str
        // whatever the upload's outcome.
        workManager.enqueue(upload_request).getResult().addListener(() -> {
            ContentValues cvs = new ContentValues();
            cvs.put("settings_key", "sync_date");
            cvs.put("settings_value", to_date_str);
            helper.replaceData("qrpho_app_settings", cvs);
            Log.e("Upload-P15M:", "Completed Successfully!");
        }, Executors.newSingleThreadExecutor());

        Log.e("Upload-P15M:", "Finished");
        // Success is returned immediately, because the upload runs as its own work request.
        return Result.success();
    }
}
