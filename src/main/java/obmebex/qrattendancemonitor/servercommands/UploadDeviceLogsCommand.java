/*
 * Queues a one-time background upload of either event logs or report logs for a date range, run
 * only while the device is connected and the battery is not low. executeCommand builds the same
 * input data as the attendance command and picks the worker class from the stored log type. It
 * enqueues the work under a name that includes that type and attaches the callback to the enqueue
 * result.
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

import java.util.Objects;
import java.util.concurrent.Executors;

import obmebex.qrattendancemonitor.QRUtils;
import obmebex.qrattendancemonitor.SendEventLogsWorker;
import obmebex.qrattendancemonitor.SendReportWorker;

public class UploadDeviceLogsCommand extends ServerCommands{

    private String date_range_from,date_range_to, log_type;

    public static final String TAG = "UploadLogsCommand";

    public UploadDeviceLogsCommand(String id, String name, String slug, String date_from, String date_to, String log_type){
        super(id,name,slug);

        this.date_range_from = date_from;
        this.date_range_to = date_to;
        this.log_type = log_type;
    }

    @Override
    public void executeCommand(Context context, Runnable callback) {
        Log.e("ServerCommands:", "Executing Upload "+QRUtils.qrpho_capitalize_word(this.log_type)+" Logs Command");
        Constraints net_const = new Constraints.Builder().setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        WorkManager workManager = WorkManager.getInstance(context);

        Data input_data = new Data.Builder().putBoolean("perform_check",false).
                putString("date_fr",date_range_from).
                putString("date_to",date_range_to).
                putString("mode","SC_").
                build();

        // Only the exact value "event" picks SendEventLogsWorker. Any other value falls through to
        // SendReportWorker, including null, which Objects.equals accepts without throwing.
        Class worker_class = ((Objects.equals(this.log_type, "event"))? SendEventLogsWorker.class:SendReportWorker.class);

        final OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(worker_class).setConstraints(net_const).setInputData(input_data).build();
        // With log_type "event" the name becomes "sc-upload-event-logs". Each type has its own
        // name, so REPLACE only cancels an earlier request of the same type. The callback fires
        // when enqueuing completes, on a new background thread.
        workManager.enqueueUniqueWork("sc-upload-"+log_type+"-logs", ExistingWorkPolicy.REPLACE, otr).getResult()
                .addListener(callback, Executors.newSingleThreadExecutor());

    }

}
