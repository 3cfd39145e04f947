/*
 * A WorkManager worker whose doWork does nothing and reports success at once, so each run counts
 * as finished.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class InstallAppWorker extends Worker {
    private Context context;
    private Handler handler;
    public InstallAppWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // The Handler is bound to the main looper, so code posted to it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }
}
