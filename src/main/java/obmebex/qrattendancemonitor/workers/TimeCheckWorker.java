package obmebex.qrattendancemonitor.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Records the current time as "yyyy-MM-dd HH:mm:ss" in LAST_KNOWN_TIME, which the time change
 * receivers report as the last known time before a change.
 */
public class TimeCheckWorker extends Worker {
    public static final AtomicReference<String> LAST_KNOWN_TIME = new AtomicReference<>();

    public TimeCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        LAST_KNOWN_TIME.set(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return Result.success();
    }
}
