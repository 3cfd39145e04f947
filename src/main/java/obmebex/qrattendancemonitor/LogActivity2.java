/*
 * Shows one day's attendance log as a list of staff, each with AM and PM login and logout times.
 * The list is behind a credential check unless MainActivity.OP_MODE is "user_mode", in which case
 * it opens at once, limited to the staff id stored in the app settings. After a successful
 * credential check, or in user mode, EmpModel.initialize loads the staff rows and then
 * updateEmpAttendance fills their times for the date held in calendar. The date menu items, the
 * search box and the reset button change calendar or the staff list and run those loads again.
 * Every load shares one progress dialog and the single calendar field.
 */
package obmebex.qrattendancemonitor;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class LogActivity2 extends AppCompatActivity {
    private RecyclerView recyclerView;
    private MyAdapter adapter;

    /**
     * Set true after a successful credential check or in user mode; menuVisibility shows the four
     * date menu items only while it is true.
     */
    private boolean authentic_user;
    /**
     * Whether the password field currently shows plain text; togglePassword flips it and sets the
     * matching icon.
     */
    private boolean passShown;
    private EditText auth_user;
    private EditText auth_pass;
    private Button authenticate;
    /**
     * Empty means the list holds every staff member with any attendance; non-empty limits
     * initialize's query to that one staff id.
     */
    private String user_mode_uid;

    private QRphoDBHelper sql_db;
    private Toolbar toolbar;
    private TextView h_date;
    /**
     * The selected date, shared by the date menu handlers, the search callbacks and the attendance
     * loader; the attendance task also sets its hour of day to 12.
     */
    private Calendar calendar;
    /**
     * Formats each attendance time on a 12-hour clock with a marker, so 14:05 is shown as "02:05
     * PM".
     */
    private SimpleDateFormat time_format;

    private TextView dialog_txt;
    /**
     * One progress dialog reused by the credential check and every model task; each shows it only
     * if it is not already showing and dismisses it only if it is, so overlapping tasks share it.
     */
    private AlertDialog dialog;

    private View passwordToggle;
    private MySearchView search;
    private ImageButton reset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log2);

        authentic_user = false;
        passShown = false;
        user_mode_uid = "";

        // Inflated with no parent because the view is handed to the dialog as its content, not
        // attached to the activity layout.
        View dialog_view = getLayoutInflater().inflate(R.layout.dialog_log_activity_search, null);
        dialog = new AlertDialog.Builder(this).setView(dialog_view).create();
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
        // Cancel and dismiss both restore the authenticate button, so closing the wait dialog by
        // any path re-enables the button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                authenticate.setText("Authenticate");
                authenticate.setEnabled(true);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                authenticate.setText("Authenticate");
                authenticate.setEnabled(true);
            }
        });
        dialog_txt = dialog_view.findViewById(R.id.dialog_txt);

        sql_db = QRphoDBHelper.getInstance(this);
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        calendar = Calendar.getInstance();
        // Starts from TimeKeeper.getTime() instead of the device clock, so the first date shown is
        // whatever TimeKeeper reports.
        calendar.setTime(TimeKeeper.getTime());
        time_format = new SimpleDateFormat("hh:mm a");

        auth_user = findViewById(R.id.auth_user_name);
        auth_pass = findViewById(R.id.auth_user_password);

        passwordToggle = findViewById(R.id.password_toggle);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter = new MyAdapter());

        search = findViewById(R.id.search);
        // Reloads the staff list filtered by the typed text for the current calendar date; the
        // finally block removes focus from the search box even when the call throws.
        search.setOnSearchActionListener((search_text) -> {
            try {
                adapter.model.searchEmp(search_text, TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
            } catch (Exception err) {
                ErrorLogger.writeToErrorLog(err.toString());
            } finally {
                search.clearFocus();
            }
        });

        h_date = findViewById(R.id.h_date);
        h_date.setText("Date: " + TimeKeeper.DATE_FORMAT.format(calendar.getTime()));

        reset = findViewById(R.id.reset);
        // An empty key becomes the pattern "%%", which matches every non-null name or id, so the
        // list goes back to all staff with attendance before the button hides itself.
        reset.setOnClickListener((View v) -> {
            adapter.model.searchEmp("", TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
            reset.setVisibility(View.GONE);
        });

        authenticate = findViewById(R.id.auth_button);
        authenticate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The execute arguments arrive in order, so v[0] is the user name and v[1] the
                // password.
                new AsyncTask<String, Void, Void>() {
                    boolean isAuthentic = false;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        authenticate.setText("Please wait...");
                        authenticate.setEnabled(false);
                        dialog_txt.setText("Checking credentials...");
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    protected Void doInBackground(String... v) {
                        // The model load starts whether or not the credentials are valid; only the
                        // view switch in onPostExecute depends on isAuthentic.
                        isAuthentic = sql_db.isAuthenticationValid(v[0], v[1]);
                        try {
                            adapter.initModel();
                        } catch (Exception err) {
                            ErrorLogger.writeToErrorLog(err.toString());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        super.onPostExecute(v);
                        authenticate.setText("Authenticate");
                        authenticate.setEnabled(true);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // On success the login grid is hidden and the list, its header and the
                        // search box appear; the menu is refreshed so the date items show.
                        if (isAuthentic) {
                            findViewById(R.id.gridlayout).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            findViewById(R.id.inc).setVisibility(View.VISIBLE);
                            search.setVisibility(View.VISIBLE);
                            authentic_user = true;
                            menuVisibility();
                        } else {
                            CustomToast.notifyApp(LogActivity2.this).showMessage("You must be an Authenticated User to Proceed!", Toast.LENGTH_SHORT);
                        }
                    }
                }.execute(
                        auth_user.getText().toString(),
                        auth_pass.getText().toString()
                );
            }
        });

        // process op mode
        if (MainActivity.OP_MODE != null && MainActivity.OP_MODE.equals("user_mode")) {
            // User mode skips the credential prompt: the staff id comes from the op_mode_id
            // setting, search stays hidden, and the model loads at once.
            user_mode_uid = sql_db.loadAppSettings().get("op_mode_id");
            findViewById(R.id.gridlayout).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.inc).setVisibility(View.VISIBLE);
            search.setVisibility(View.GONE);
            authentic_user = true;
            adapter.initModel();
        }
    }

    /**
     * Shows or hides the four date items together according to authentic_user; it runs after the
     * menu is inflated and again after a successful check.
     */
    private void menuVisibility() {
        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.display_date).setVisible(authentic_user);
        menu.findItem(R.id.prev_date).setVisible(authentic_user);
        menu.findItem(R.id.sel_date).setVisible(authentic_user);
        menu.findItem(R.id.next_date).setVisible(authentic_user);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log_activity_menus, menu);
        menuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Adds one day by setting DATE to day + 1; Calendar is lenient by default, so January 31
     * becomes February 1. Only the attendance columns reload; the staff list stays as it is.
     */
    public void nextDate(MenuItem item) {
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        String tm = TimeKeeper.DATE_FORMAT.format(calendar.getTime());
        h_date.setText("Date: " + tm);
        try {
            adapter.updateDataSet(tm);
        } catch (Exception err) {
        }
        invalidateOptionsMenu();
    }

    /**
     * Subtracts one day the same way, so March 1 rolls back to the last day of February in that
     * year.
     */
    public void prevDate(MenuItem item) {
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
        String tm = TimeKeeper.DATE_FORMAT.format(calendar.getTime());
        h_date.setText("Date: " + tm);
        try {
            adapter.updateDataSet(tm);
        } catch (Exception err) {
        }
        invalidateOptionsMenu();
    }

    /**
     * The picker opens on the current calendar date; its month is zero-based, as Calendar.MONTH
     * expects, so it is stored without adjustment.
     */
    public void selectDate(MenuItem item) {
        DatePickerFragment frag = (new DatePickerFragment()).setCalendar(calendar);
        frag.setListener((view, year, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DATE, dayOfMonth);
            String tm = TimeKeeper.DATE_FORMAT.format(calendar.getTime());
            h_date.setText("Date: " + tm);
            try {
                adapter.updateDataSet(tm);
            } catch (Exception err) {
            }
            invalidateOptionsMenu();
        });
        frag.show(getSupportFragmentManager(), "date-picker");
    }

    /**
     * HideReturnsTransformationMethod shows the text as typed and PasswordTransformationMethod
     * masks it again.
     */
    public void togglePassword(View view) {
        passShown = !passShown;
        if (passShown) {
            auth_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
        } else {
            auth_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * One staff row; sessions starts with four empty strings so the bound views show nothing until
     * attendance is loaded.
     */
    private class QRPhoEmpData {
        public String staff_id;
        public String staff_name;
        public LogSession sessions;

        public QRPhoEmpData() {
            sessions = new LogSession();
        }
    }

    /**
     * Each field collects times for its half-day, each followed by "\r\n", so two scans in the
     * same column show as two stacked lines.
     */
    private class LogSession {
        public String login_am = "";
        public String logout_am = "";
        public String login_pm = "";
        public String logout_pm = "";

        public LogSession() {

        }
    }

    /**
     * data is keyed by cursor position 0..n-1, which is what the adapter reads by position; sids
     * maps staff id to the same objects, so times filled through sids show through data.
     */
    private class EmpModel {
        private HashMap<Integer, QRPhoEmpData> data;
        private HashMap<String, QRPhoEmpData> sids;

        public EmpModel() {
            data = new HashMap<>();
            sids = new HashMap<>();
        }

        /**
         * Adds the loaded rows to data and sids without clearing them first; searchEmp is the one
         * that clears.
         */
        public void initialize() {
            new AsyncTask<Void, Void, Void>() {
                // filled in the background, handed to data and sids on the UI thread
                private final HashMap<Integer, QRPhoEmpData> rows = new HashMap<>();
                private final HashMap<String, QRPhoEmpData> rows_by_id = new HashMap<>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }

                @Override
                protected Void doInBackground(Void... v) {
                    try {
                        SQLiteDatabase db = sql_db.getReadableDatabase();
                        // With no user id this picks staff who have at least one attendance
                        // record, sorted by name; otherwise it picks only the staff whose id
                        // equals the stored id.
                        String query = "SELECT staffs.rowid, staffs.staff_id, staff_name FROM qrpho_employee staffs";
                        query += " " + (user_mode_uid.isEmpty()
                                ? "WHERE EXISTS(SELECT 1 FROM qrpho_attendance WHERE staff_id=staffs.staff_id) ORDER BY staffs.staff_name ASC"
                                : "WHERE staffs.staff_id='" + user_mode_uid + "'");
                        Cursor csr = db.rawQuery(query, new String[]{});
                        int row;
                        QRPhoEmpData e;
                        while (csr.moveToNext()) {
                            e = new QRPhoEmpData();
                            // The zero-based cursor position becomes the map key, matching the
                            // adapter's list positions.
                            row = csr.getPosition();
                            e.staff_id = csr.getString(1);
                            e.staff_name = csr.getString(2);
                            rows.put(row, e);
                            // If two rows share a staff id, the later one replaces the earlier in
                            // sids, so attendance is written only to the later row.
                            rows_by_id.put(e.staff_id, e);
                        }
                        csr.close();
                    } catch (Exception err) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    // The maps are filled on the UI thread; a non-empty list goes on to load
                    // attendance for the current calendar date, an empty one just redraws.
                    data.putAll(rows);
                    sids.putAll(rows_by_id);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (!data.isEmpty()) {
                        updateEmpAttendance(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        /**
         * Replaces the list with staff who have attendance and whose name or id contains key, then
         * loads their times for date.
         */
        public void searchEmp(String key, String date) {
            new AsyncTask<Void, Void, Void>() {
                // filled in the background, handed to data and sids on the UI thread
                private final HashMap<Integer, QRPhoEmpData> rows = new HashMap<>();
                private final HashMap<String, QRPhoEmpData> rows_by_id = new HashMap<>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Both maps are cleared on the UI thread before the rows the background query
                    // finds are handed to them.
                    data.clear();
                    sids.clear();
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }

                @Override
                protected Void doInBackground(Void... v) {
                    try {
                        SQLiteDatabase db = sql_db.getReadableDatabase();
                        String query = "SELECT staffs.rowid, staffs.staff_id, staff_name FROM qrpho_employee staffs";
                        query += " WHERE EXISTS(SELECT 1 FROM qrpho_attendance WHERE staff_id=staffs.staff_id) AND (staff_name LIKE ? OR staffs.staff_id LIKE ?) ORDER BY staffs.staff_name ASC";
                        // A key of "ann" gives "%ann%", which matches any name or id containing
                        // "ann"; SQLite LIKE ignores case for ASCII letters.
                        String pattern = "%" + key + "%";
                        Cursor csr = db.rawQuery(query, new String[]{pattern, pattern});
                        int row;
                        QRPhoEmpData e;
                        while (csr.moveToNext()) {
                            e = new QRPhoEmpData();
                            row = csr.getPosition();
                            e.staff_id = csr.getString(1);
                            e.staff_name = csr.getString(2);
                            rows.put(row, e);
                            rows_by_id.put(e.staff_id, e);
                        }
                        csr.close();
                    } catch (Exception err) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    // Merged on the UI thread into the maps cleared in onPreExecute, then
                    // attendance is loaded for the date passed in, not the calendar's.
                    data.putAll(rows);
                    sids.putAll(rows_by_id);
                    if (!data.isEmpty()) {
                        updateEmpAttendance(date);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }.execute();
        }

        /**
         * Clears every row's times on the UI thread and redraws, then reads that date's attendance
         * records in time order and appends each to its staff member's columns.
         */
        public void updateEmpAttendance(String date) {
            new AsyncTask<Void, Void, Void>() {
                private boolean needs_update = false;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    for (QRPhoEmpData d : data.values()) {
                        d.sessions.login_am = "";
                        d.sessions.login_pm = "";
                        d.sessions.logout_am = "";
                        d.sessions.logout_pm = "";
                    }
                    dialog_txt.setText("Checking attendance...");
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected Void doInBackground(Void... v) {
                    SQLiteDatabase db = sql_db.getReadableDatabase();
                    // A null date falls back to SQLite's 'now', so the query then covers the
                    // current day.
                    String sel_date = date != null ? date : "now";
                    String query = "SELECT staff_id, the_date, log_mode, time(the_date) FROM qrpho_attendance WHERE date(the_date)=date('" + sel_date + "') ORDER BY the_date ASC";
                    Date dt;
                    String sid;
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    Cursor csr = db.rawQuery(query, new String[]{});
                    while (csr.moveToNext()) {
                        try {
                            sid = csr.getString(0);
                            dt = TimeKeeper.DATETIME_FORMAT.parse(csr.getString(1));
                            // A log_mode of 0 is a login: a login time before MainActivity.AM goes
                            // to the AM login column, any other to PM. Any other mode is a logout:
                            // after MainActivity.PM goes to PM logout, otherwise AM logout.
                            if (csr.getInt(2) == 0) {
                                if (TimeKeeper.TIME_FORMAT.parse(csr.getString(3)).compareTo(MainActivity.AM) < 0) {
                                    // sids.get returns null for a staff id not in the current
                                    // list, such as one filtered out by search; the exception is
                                    // caught per row, so that record is skipped and the loop goes
                                    // on.
                                    sids.get(sid).sessions.login_am += time_format.format(dt) + "\r\n";
                                } else {
                                    sids.get(sid).sessions.login_pm += time_format.format(dt) + "\r\n";
                                }
                            } else {
                                if (TimeKeeper.TIME_FORMAT.parse(csr.getString(3)).compareTo(MainActivity.PM) > 0) {
                                    sids.get(sid).sessions.logout_pm += time_format.format(dt) + "\r\n";
                                } else {
                                    sids.get(sid).sessions.logout_am += time_format.format(dt) + "\r\n";
                                }
                            }
                        } catch (Exception err) {
                        }
                    }
                    // True only if the date had any records; since onPreExecute already redrew
                    // after clearing, a date with no records still shows empty columns.
                    needs_update = csr.getCount() > 0;
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    dialog_txt.setText("Checking done...");
                    if (needs_update) {
                        adapter.notifyDataSetChanged();
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }.execute();
        }
    }


    /**
     * Binds the rows of EmpModel.data to list positions; the model's async tasks call
     * notifyDataSetChanged when data or times change.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private EmpModel model;

        public MyAdapter() {
            model = new EmpModel();
        }

        public void initModel() {
            model.initialize();
        }

        public void updateDataSet(String date) {
            model.updateEmpAttendance(date);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_activity_items, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // Looks up the row by position; a missing row gives null, and the catch below then
            // leaves the reused view with whatever it showed before.
            QRPhoEmpData ed = model.data.get(pos);
            try {
                ((TextView) holder.itemView.findViewById(R.id.num)).setText(pos + 1 + "");
                ((TextView) holder.itemView.findViewById(R.id.e_name)).setText(ed.staff_name);
                ((TextView) holder.itemView.findViewById(R.id.e_id)).setText(ed.staff_id);
                ((TextView) holder.itemView.findViewById(R.id.am_login)).setText(ed.sessions.login_am);
                ((TextView) holder.itemView.findViewById(R.id.am_logout)).setText(ed.sessions.logout_am);
                ((TextView) holder.itemView.findViewById(R.id.pm_login)).setText(ed.sessions.login_pm);
                ((TextView) holder.itemView.findViewById(R.id.pm_logout)).setText(ed.sessions.logout_pm);
            } catch (NullPointerException err) {

            }
        }

        @Override
        public int getItemCount() {
            // The count follows data, which changes only on the UI thread in the tasks'
            // onPreExecute and onPostExecute.
            return model.data.size();
        }
    }
}
