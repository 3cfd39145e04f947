/*
 * Runs as a WorkManager background job that keeps the application context and a handler bound to
 * the main looper. Through notifySystem it can raise a system notification, which is built and
 * posted on the main thread rather than on the worker thread.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncServerWorker extends Worker {

    private Context context;
    private Handler handler;

    public SyncServerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // Bound to the main looper, so runnables posted here run on the UI thread, not on the
        // worker's background thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public Result doWork() {

        return null;
    }

    /**
     * Uses the fixed MainActivity.NOTIF_ID, so each call replaces any notification still showing
     * under that ID.
     */
    private void notifySystem(String title, String message) {
        handler.post( ()->{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_qp_notif_logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Send notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // notificationId is a unique int for each notification that you must define
            notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
        } );
    }

}
