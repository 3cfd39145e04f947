/*
 * Queues a one-time background upload of attendance records for a stored date range, run by
 * UploadBatchLogDataWorker only while the device has a network connection and the battery is not
 * low. The constructor keeps the range. executeCommand packs the range into the worker's input
 * data, enqueues the request under a fixed unique name and attaches the caller's callback to the
 * enqueue operation's result.
 */
package obmebex.qrattendancemonitor.servercommands;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.Executors;

import obmebex.qrattendancemonitor.UploadBatchLogDataWorker;

public class UploadAttendanceCommand extends ServerCommands{
    private String date_range_from,date_range_to;

    public static final String TAG = "UploadAttendanceCommand";

    public UploadAttendanceCommand(String id, String name, String slug, String date_from, String date_to)
    {
        super(id,name,slug);

        this.date_range_from = date_from;
        this.date_range_to = date_to;
    }

    @Override
    public void executeCommand(Context context, Runnable callback) {
        Log.e("ServerCommands:", "Executing Upload Attendance Command");
        Constraints net_const = new Constraints.Builder().setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        WorkManager workManager = WorkManager.getInstance(context);

        // The worker receives both range strings unchanged, alongside a false perform_check flag
        // and the mode value shown.
        Data input_data = new Data.Builder().putBoolean("perform_check",false).
                putString("date_fr",date_range_from).
                putString("date_to",date_range_to).
                putString("mode","SC_").
                build();

        final OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(UploadBatchLogDataWorker.class).setConstraints(net_const).setInputData(input_data).build();
        // REPLACE cancels any earlier request still queued or running under this name, so only the
        // latest range is uploaded. The callback fires when enqueuing completes, not when the
        // upload finishes, and it runs on a newly created background thread.
        workManager.enqueueUniqueWork("sc-upload-attendance", ExistingWorkPolicy.REPLACE, otr).getResult()
                .addListener(callback, Executors.newSingleThreadExecutor());

    }
}
