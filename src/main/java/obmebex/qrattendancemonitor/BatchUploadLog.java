/*
 * Screen for uploading attendance logs for a date range. The user picks from and to dates through
 * DatePickerFragment dialogs. uploadLogs2 then checks for a network, enqueues a one-time
 * UploadBatchLogDataWorker with the range and fixed flags, and watches its WorkInfo. It shows
 * progress text while the work runs and, once it ends, a dialog with the error count and error
 * text. Without a connection it only shows an error dialog.
 */
package obmebex.qrattendancemonitor;

import android.app.DatePickerDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.UUID;

public class BatchUploadLog extends AppCompatActivity {
    private TextView m_log;
    private EditText dt_from, dt_to;
    private View fr_tog, to_tog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_upload_log);

        // The hints show today's date, but a hint is not text, so an untouched field is sent to
        // the worker as an empty string.
        String today = TimeKeeper.DATE_FORMAT.format(TimeKeeper.getTime());
        this.fr_tog = findViewById(R.id.date_fr_toggle);
        this.to_tog = findViewById(R.id.date_to_toggle);
        this.dt_from = findViewById(R.id.date_fr);
        this.dt_from.setHint("From: " + today);
        // Tapping the field forwards the click to its toggle view, so the field and the toggle run
        // the same click handler.
        this.dt_from.setOnClickListener((View v) -> {
            this.fr_tog.callOnClick();
        });
        this.dt_to = findViewById(R.id.date_to);
        this.dt_to.setHint("To: " + today);
        this.dt_to.setOnClickListener((View v) -> {
            this.to_tog.callOnClick();
        });

        m_log = findViewById(R.id.message_log);
    }

    public void selectDateFr(View view){
        final Calendar calendar = Calendar.getInstance();

        DatePickerFragment frag = new DatePickerFragment().setCalendar(calendar);
        frag.setListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The calendar starts at the current moment and only year, month and day are
                // replaced. The picker's 0-based month matches Calendar.MONTH, so no offset is
                // needed.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dt_from.setText(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
            }
        });
        frag.show(getSupportFragmentManager(), "date-picker");
    }

    /**
     * Works the same as selectDateFr but fills the To field.
     */
    public void selectDateTo(View view){
        final Calendar calendar = Calendar.getInstance();

        DatePickerFragment frag = new DatePickerFragment().setCalendar(calendar);
        frag.setListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dt_to.setText(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
            }
        });
        frag.show(getSupportFragmentManager(), "date-picker");
    }

    public  void uploadLogs2(View view){
        ConnectivityManager con_manage = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below treats
        // that like a disconnected network.
        NetworkInfo inf = con_manage.getActiveNetworkInfo();

        if(inf != null && inf.isConnected()){
            m_log.setVisibility(View.VISIBLE);

            WorkManager workManager;

            OneTimeWorkRequest.Builder request_builder = new OneTimeWorkRequest.Builder(UploadBatchLogDataWorker.class);

            // The range is sent as the fields' displayed text, while mode and the two flags are
            // the same fixed values on every request.
            Data.Builder in_data = new Data.Builder();
            in_data.putString("date_fr", dt_from.getText().toString());
            in_data.putString("date_to", dt_to.getText().toString());
            in_data.putString("mode", "UAD_");

            in_data.putBoolean("perform_check", false);
            in_data.putBoolean("use_image_checker", true);

            OneTimeWorkRequest upload_request = request_builder.setInputData(in_data.build())
                    .build();

            UUID work_id = upload_request.getId();

            workManager = WorkManager.getInstance(getApplicationContext());
            // The observer is bound to this activity's lifecycle, so updates stop once it is
            // destroyed. The request id lets the observer be registered before enqueue.
            workManager.getWorkInfoByIdLiveData(work_id)
                    .observe(BatchUploadLog.this, new Observer<WorkInfo>() {
                        @Override
                        public void onChanged(WorkInfo workInfo) {
                            if(workInfo != null)
                                m_log.setText(workInfo.getProgress().getString("PROGRESS"));

                            // isFinished is true for succeeded, failed and cancelled work alike,
                            // so the summary dialog appears in every terminal case.
                            if(workInfo != null && workInfo.getState() != null && workInfo.getState().isFinished()){
                                m_log.setVisibility(View.INVISIBLE);

                                // count defaults to 0 when the worker's output holds no such
                                // value.
                                int err_cnt = workInfo.getOutputData().getInt("count", 0);
                                AlertDialog result_dialog = new AlertDialog.Builder(BatchUploadLog.this)
                                        .setTitle("Warning")
                                        .setMessage("Upload Attendance Done. " + err_cnt + " Errors Found: " + workInfo.getOutputData().getString("errors"))
                                        .setPositiveButton("OK", (dialogInterface, which) -> {
                                            dialogInterface.dismiss();
                                        })
                                        .create();
                                // The dialog is not cancelable, so the summary stays until OK is
                                // pressed.
                                result_dialog.setCancelable(false);
                                result_dialog.setCanceledOnTouchOutside(false);
                                result_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                                result_dialog.show();
                            }
                        }
                    });

            workManager.enqueue(upload_request);
        }
        else{
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("You must be connected to the Internet to Upload data.")
                    .create();

            // This dialog has no buttons, so back or a tap outside it is how it closes.
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
            d.show();
        }
    }
}
