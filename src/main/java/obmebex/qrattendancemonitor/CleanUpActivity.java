/*
 * Runs PhotoCleanupWorker once in the background and shows the worker's latest progress text in a
 * label on this screen. The request is built with battery and network constraints. Its id is used
 * to observe the matching WorkInfo through LiveData tied to this activity's lifecycle, and the
 * request is then enqueued.
 */
package obmebex.qrattendancemonitor;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;

public class CleanUpActivity extends AppCompatActivity {

    private TextView cleanup_progress_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clean_up);

        cleanup_progress_message = findViewById(R.id.progress_message);

        // The worker waits until the device has a network connection and the battery is not low.
        // Until both hold, the label keeps the text from the layout.
        Constraints net_const = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(PhotoCleanupWorker.class)
                .setConstraints(net_const)
                .build();

        UUID work_id = otr.getId();

        WorkManager workManager = WorkManager.getInstance(this);

        // Progress is read under the key "PROGRESS". When the worker has not set that key,
        // getString returns null and the label is cleared.
        workManager.getWorkInfoByIdLiveData(work_id).observe(this, workInfo ->{
            if(workInfo != null){
                cleanup_progress_message.setText(workInfo.getProgress().getString("PROGRESS"));
            }
        });

        workManager.enqueue(otr);
    }
}
