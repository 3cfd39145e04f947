/*
 * Server command that schedules UploadedImageChecker as one-time background work. The work needs a
 * connected network and battery that is not low. The caller's callback runs after the enqueue
 * operation settles.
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

import obmebex.qrattendancemonitor.UploadedImageChecker;

public class ImageCheckCommand extends ServerCommands {

    public ImageCheckCommand(String id, String name, String slug) {
        super(id, name, slug);
    }

    @Override
    public void executeCommand(Context context, Runnable callback) {
        Log.e("ServerCommands:", "Executing Image Check Command");

        Constraints net_const = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(UploadedImageChecker.class)
                .setConstraints(net_const).build();

        // REPLACE under "sc-check-uploaded-images" keeps only this newest request. The listener
        // reports that enqueuing completed, not that the image check ran, and it runs on its own
        // new executor thread.
        workManager.enqueueUniqueWork("sc-check-uploaded-images", ExistingWorkPolicy.REPLACE, otr)
                .getResult().addListener(callback, Executors.newSingleThreadExecutor());
    }
}
