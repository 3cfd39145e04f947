/*
 * Gets the WorkManager instance and reports success; doWork does no other work, so the check
 * always completes at once.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PrdcUpdateCheckWorker extends Worker
{

    private Context context;
    private Handler handler;

    public PrdcUpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public Result doWork()
    {
        WorkManager.getInstance(context);

        return Result.success();
    }
}
