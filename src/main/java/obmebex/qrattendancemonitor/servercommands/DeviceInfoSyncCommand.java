/*
 * Server command that schedules DeviceInfoSyncWorker as one-time background work. The work runs
 * only on a connected network with battery not low. The given callback runs once the enqueue
 * operation completes.
 */
package obmebex.qrattendancemonitor.servercommands;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.Executors;

import obmebex.qrattendancemonitor.DeviceInfoSyncWorker;

public class DeviceInfoSyncCommand extends ServerCommands {

    public DeviceInfoSyncCommand(String id, String name, String slug) {
        super(id, name, slug);
    }

    @Override
    public void executeCommand(Context context, Runnable callback) {
        Log.e("ServerCommands:", "Executing Device Info Command");

        Constraints net_const = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(DeviceInfoSyncWorker.class)
                .setConstraints(net_const).build();


        // REPLACE cancels any pending or running "device-info-sync" work before adding this
        // request. The callback fires on a new single-thread executor when enqueuing finishes, not
        // when the worker itself finishes.
        workManager.enqueueUniqueWork("device-info-sync", ExistingWorkPolicy.REPLACE, otr)
                .getResult().addListener(callback, Executors.newSingleThreadExecutor());
    }
}
