/*
 * Shows the access log for the entry id stored in app settings, grouped into one row per day, for
 * either a month or a single chosen day. onCreate sets up the formatters, the shared calendar and
 * a RecyclerView whose adapter owns a LogDataModel, then starts the first fetch. Each fetch shows
 * a wait dialog and enqueues a one-time background job with the entry id, the selection kind and
 * the calendar date, then watches that job's status. When the job finishes, its output is turned
 * into day rows, the list is refreshed and the dialog is closed. The period buttons and the date
 * picker change the calendar and selection before fetching again.
 */
package obmebex.qrattendancemonitor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import obmebex.qrattendancemonitor.classes.LogData;
import obmebex.qrattendancemonitor.classes.LogDataItems;
import obmebex.qrattendancemonitor.workers.FetchLogActivityWorker;

public class AccessModeLogActivity extends AppCompatActivity {
    private static QRphoDBHelper sql_db;
    private HashMap<String,String> settings;
    /**
     * Read once in onCreate; every fetch sends it to the worker as "eid".
     */
    private String qr_entry_id;

    private RecyclerView recyclerView;
    private MyAdapter adapter;

    /**
     * format_date gives "month-name dd weekday-name", and onBindViewHolder relies on it splitting
     * on spaces into exactly three parts; format_period labels a month and format_period2 labels a
     * single day.
     */
    private SimpleDateFormat format_date;
    private SimpleDateFormat format_time;
    private SimpleDateFormat format_period;
    private SimpleDateFormat format_period2;

    /**
     * Either "month" or "day_of_month"; it is sent to the worker as "selection" to say whether the
     * calendar's month or its full date is the period.
     */
    private String selection;

    private Toolbar  toolbar;
    /**
     * Starts at the current time and is the date sent with every fetch; the month buttons shift it
     * and the date picker sets it.
     */
    private Calendar calendar;
    private TextView selected_period;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_mode_log);
        sql_db = QRphoDBHelper.getInstance(this);
        settings = sql_db.loadAppSettings();
        qr_entry_id = settings.get("qr_entry_id");
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        selection = "month";
        calendar  = new GregorianCalendar();

        format_date = new SimpleDateFormat("MMMM dd EEEE");
        format_time = new SimpleDateFormat("h:mm a");
        format_period = new SimpleDateFormat("MMMM yyyy");
        format_period2 = new SimpleDateFormat("MMMM dd, yyyy");

        recyclerView = findViewById(R.id.recycler);
        adapter      = new MyAdapter();
        recyclerView.setAdapter(adapter);

        selected_period = findViewById(R.id.selected_period);
        // The header starts on the current month, matching the new calendar and the default
        // "month" selection.
        selected_period.setText(format_period.format(new Date()));
        // Runs last because the fetch result is formatted with format_date and shown through the
        // adapter, both set up above.
        adapter.initModel();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keys run 0..n-1 in date order, so a row position is also its map key.
     */
    private class LogDataModel {
        public HashMap<Integer, LogData> data;

        public LogDataModel() {
            data = new HashMap<>();
        }

        /**
         * The observer is called on every job state change, but only a finished state (success,
         * failure or cancellation) builds rows and closes the given dialog.
         */
        public Observer<WorkInfo> dataItemObserver(CustomAlertDialogNew alert_diag) {
            return workInfo -> {
                // Counts rows in key order so positions stay contiguous from 0.
                int index = 0;
                SimpleDateFormat string_date_formatter = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat string_time_formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                if(workInfo != null && workInfo.getState().isFinished()) {
                    // Each output key is a day as yyyy-MM-dd and maps to that day's entries. The
                    // keys are sorted, so the rows run in date order.
                    for (String s : new TreeSet<>(workInfo.getOutputData().getKeyValueMap().keySet())) {
                        Date dt = null;

                        // The key is parsed only to reformat it for display, e.g. a yyyy-MM-dd key
                        // becomes the month name, two-digit day and weekday name.
                        try {
                            dt = string_date_formatter.parse(s);
                        } catch (ParseException e) {
                        }

                        String[] values = workInfo.getOutputData().getStringArray(s);
                        LogData log_data = new LogData();
                        log_data.log_date = format_date.format(dt);

                        for (int i = 0;i < values.length;i++) {
                            // each entry is "<timestamp>xx<mode>"
                            String[] fields = values[i].split("xx");
                            LogDataItems entry = new LogDataItems();

                            try {
                                entry.time = format_time.format(string_time_formatter.parse(fields[0]));
                                entry.mode = fields[1];
                            } catch (ParseException e) { }
                            log_data.log_items.add(entry);
                        }

                        data.put(index++, log_data);
                        Log.e("11111",Arrays.deepToString(values));
                    }

                    // Called once after every day has been added, since updateData emptied the map
                    // before the job ran.
                    adapter.notifyDataSetChanged();
                    // The dialog may already be gone, so it is dismissed only while still showing.
                    if (alert_diag.isShowing()) alert_diag.dismiss();
                }
            };
        }

        public void initialize() {
            data.clear();
            updateData();
        }

        public void updateData() {
            // The positive button is hidden; the observer dismisses the dialog once the job
            // finishes.
            CustomAlertDialogNew alert_diag = new CustomAlertDialogNew(AccessModeLogActivity.this, false);

            alert_diag.setDialogTitle("Please wait!");
            alert_diag.setDialogMessage("Fetching logs from the server.");
            alert_diag.togglePositiveButtonVisibility(View.GONE);
            alert_diag.showDialog();
            // Rows from the previous period are dropped; the observer refills the map from index
            // 0.
            data.clear();

            // The date is always sent; with "month" the worker receives the full calendar date as
            // well.
            Data.Builder inputBuilder = new Data.Builder()
                    .putString("eid",qr_entry_id)
                    .putString("selection",selection)
                    .putString("date", TimeKeeper.DATE_FORMAT.format(calendar.getTime()));

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(FetchLogActivityWorker.class);
            OneTimeWorkRequest workRequest = requestBuilder.setInputData(inputBuilder.build()).build();

            UUID    work_id = workRequest.getId();
            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            // Observation is tied to the activity's lifecycle, so updates arrive only while it is
            // active and stop when it is destroyed; each fetch observes its own work id.
            workManager.getWorkInfoByIdLiveData(work_id).observe(AccessModeLogActivity.this,dataItemObserver(alert_diag));
            workManager.enqueue(workRequest);
        }
    }

    /**
     * One item per day; each item holds a bold month-and-day title and one In/Out row per entry.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LogDataModel model;
        private Pattern pattern;

        public MyAdapter() {
            model = new LogDataModel();
            pattern = Pattern.compile("[a-zA-Z]+ \\d{1,2}");
        }

        public void initModel() { model.initialize(); }
        public void updateDataSet() { model.updateData(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_access_mode_log_items,parent,false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
            LogData   logData = model.data.get(position);
            // "month-name dd weekday-name" splits into three parts: the first two form the bold
            // part and the third follows in plain style.
            String[]  date_parts  = logData.log_date.split(" ");
            String    month_day = date_parts[0] + " " + date_parts[1];
            SpannableStringBuilder title = new SpannableStringBuilder();

            // The title is empty before this append, so the span covers exactly the month and day
            // just added, from 0 to its length.
            title.append(month_day).setSpan(new StyleSpan(Typeface.BOLD),
                    title.length() - (month_day.length()),title.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.append(" ").append(date_parts[2]);
            ((TextView)holder.itemView.findViewById(R.id.log_date)).setText(title);

            LinearLayout layout = holder.itemView.findViewById(R.id.log_items);
            // Holders are recycled, so rows left from an earlier day are cleared before this day's
            // rows are added.
            layout.removeAllViews();
            LinearLayout.LayoutParams hor_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The weights 0.4 and 0.6 divide each row between the mode label and the right-aligned
            // time.
            labelParams.weight = 0.4f;
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            valueParams.weight = 0.6f;

            for (LogDataItems item:logData.log_items) {
                TextView mode_text = new TextView(AccessModeLogActivity.this);
                // Mode "0" shows In; any other code shows Out.
                mode_text.setText(item.mode.equals("0") ? "In" : "Out");
                TextView time_text = new TextView(AccessModeLogActivity.this);
                time_text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                time_text.setText(item.time);
                LinearLayout row_layout = new LinearLayout(AccessModeLogActivity.this);
                row_layout.setLayoutParams(hor_layout);
                row_layout.setOrientation(LinearLayout.HORIZONTAL);
                row_layout.addView(mode_text,labelParams);
                row_layout.addView(time_text,valueParams);
                layout.addView(row_layout);
            }
        }

        @Override
        public int getItemCount() {
            return model.data.size();
        }
    }

    /**
     * Adding a month keeps the day where possible; GregorianCalendar clamps it, so day 31 moved
     * into a 30-day month becomes day 30. The selection returns to "month" even after a single day
     * was picked.
     */
    public void nextPeriod(View v) {
        calendar.add(Calendar.MONTH,1);
        selected_period.setText(format_period.format(calendar.getTime()));
        selection = "month";
        adapter.updateDataSet();
    }

    public void prevPeriod(View v) {
        calendar.add(Calendar.MONTH,-1);
        selected_period.setText(format_period.format(calendar.getTime()));
        selection = "month";
        adapter.updateDataSet();
    }

    /**
     * Picking a date sets year, month and day on the shared calendar, labels the header with the
     * full date and fetches only that day.
     */
    public void selectDatePeriod(View v) {
        DatePickerFragment  frag = new DatePickerFragment().setCalendar(calendar);
        frag.setListener((view,year,monthOfYear,DayOfMonth) -> {
            calendar.set(Calendar.YEAR,year);
            calendar.set(Calendar.MONTH,monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH,DayOfMonth);
            selected_period.setText(format_period2.format(calendar.getTime()));
            selection = "day_of_month";
            try { adapter.updateDataSet(); } catch (Exception e) {}
        });
        frag.show(getSupportFragmentManager(),"date-picker");
    }
}
