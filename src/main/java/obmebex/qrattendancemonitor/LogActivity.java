/*
 * Shows a staff attendance log for one day as a table, after either a username and password check
 * or, in "user_mode", straight away for the employee whose id is stored in the app settings. The
 * date being viewed lives in the shared calendar field. The next, previous and pick-a-date menu
 * handlers move that date, reload the table and call invalidateOptionsMenu so that
 * onPrepareOptionsMenu retitles the date item. Each load gets a map of EmpData from the database
 * helper through loadEmployeeData and sorts it by key. It then builds one or two TableRows per
 * employee, into table_layout2 in portrait or table_layout in landscape. The authentic_user flag
 * decides whether menuVisibility shows the date menu items.
 */
package obmebex.qrattendancemonitor;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class LogActivity extends AppCompatActivity
{
    /**
     * Static, so it is shared by every instance of this activity; it is refreshed from
     * QRphoDBHelper.getInstance on each onCreate and used by both background tasks.
     */
    private static QRphoDBHelper sql_db;
    private TableLayout table_layout;
    private TableLayout table_layout2;
    /**
     * Empty string means no employee filter, and loadEmployeeData then loads all staff. In user
     * mode it holds the "op_mode_id" setting, which limits the log to that one employee.
     */
    private String user_mode_uid;
    /**
     * Holds the day being viewed. It starts at TimeKeeper's current time, is moved by nextDate,
     * prevDate and selectDate, and is read by onPrepareOptionsMenu for the date title.
     */
    private Calendar calendar;
    private Button authenticate;
    private EditText auth_user;
    private EditText auth_pass;
    private Toolbar toolbar;
    /**
     * Starts false and becomes true after a passed authentication or in user mode. menuVisibility
     * copies it onto the four date menu items.
     */
    private boolean authentic_user;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        authentic_user = false;
        // Starts unfiltered; only the user-mode branch below replaces it with a settings value.
        user_mode_uid = "";
        //Create the toolbar
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        calendar = Calendar.getInstance();
        // Seeding from TimeKeeper rather than the device clock keeps the first view on the same
        // "today" the rest of the app uses.
        calendar.setTime(TimeKeeper.getTime());

        table_layout = findViewById(R.id.table_view);
        auth_user = findViewById(R.id.auth_user_name);
        auth_pass = findViewById(R.id.auth_user_password);
        table_layout2 = findViewById(R.id.table_view2);

        sql_db = QRphoDBHelper.getInstance(this);

        authenticate = findViewById(R.id.auth_button);
        authenticate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credential check runs off the UI thread. The button is relabelled and
                // disabled in onPreExecute, so the user cannot start another check while one is
                // pending, and it is restored in onPostExecute whatever the result.
                new AsyncTask<String, Void, Void>(){
                    boolean isAuthentic = false;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        authenticate.setText("Please wait...");
                        authenticate.setEnabled(false);
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        // params[0] is the user name and params[1] the password, in the order
                        // given to execute below. The result is kept in a field of the task so
                        // onPostExecute can read it on the UI thread.
                        isAuthentic = sql_db.isAuthenticationValid(params[0],params[1]);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        authenticate.setText("Authenticate");
                        authenticate.setEnabled(true);
                        // On success the login section is hidden and the log section shown before
                        // the table is filled. The orientation decides which table layout and row
                        // style is used.
                        if(isAuthentic) {
                            findViewById(R.id.auth_section).setVisibility(View.GONE);
                            findViewById(R.id.log_activity_section).setVisibility(View.VISIBLE);
                            try {
                                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                    loadLogActivityPortrait(null);
                                else
                                    loadLogActivity(null);
                            }catch (Exception er){
                                ErrorLogger.writeToErrorLog(er.toString());
                            }
                            // Set before menuVisibility so that the date menu items become visible
                            // in the same step.
                            authentic_user = true;
                            menuVisibility();
                        }
                        else
                            CustomToast.notifyApp(LogActivity.this).showMessage("You must be an Authenticated User to Proceed!",
                                    Toast.LENGTH_SHORT);
                    }
                }.execute(auth_user.getText().toString(),auth_pass.getText().toString());
            }
        });


        // The null check comes first because OP_MODE is static state owned by MainActivity. In
        // user mode the password form is skipped and the log is filtered to the id stored under
        // "op_mode_id".
        if(MainActivity.OP_MODE != null && MainActivity.OP_MODE.equals("user_mode")) {
            user_mode_uid = sql_db.loadAppSettings().get("op_mode_id");
            findViewById(R.id.auth_section).setVisibility(View.GONE);
            findViewById(R.id.log_activity_section).setVisibility(View.VISIBLE);
            try {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    loadLogActivityPortrait(null);
                else
                    loadLogActivity(null);
            } catch (Exception er) {

            }
            // menuVisibility is not called here. The flag is read when onCreateOptionsMenu later
            // calls it.
            authentic_user = true;
        }
    }

    /**
     * Shows or hides the date title and the previous, pick and next items together. This keeps
     * date navigation unavailable until the user is authenticated or in user mode.
     */
    private void menuVisibility()
    {
        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.display_date).setVisible(authentic_user);
        menu.findItem(R.id.prev_date).setVisible(authentic_user);
        menu.findItem(R.id.sel_date).setVisible(authentic_user);
        menu.findItem(R.id.next_date).setVisible(authentic_user);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Formats the full weekday name, full month name, day without padding and four-digit year.
        // The result becomes the title of the display_date item; it is re-run after each
        // invalidateOptionsMenu call in the date handlers.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d, yyyy");
        MenuItem menuItem = menu.findItem(R.id.display_date);
        menuItem.setTitle(sdf.format(calendar.getTime()));

        return true;
    }

    private void removeRowsFromTable()
    {
        table_layout.removeAllViews();
        table_layout2.removeAllViews();
    }

    private boolean authenticateUser(String user,String pass)
    {
        return false;
    }
    /**
     * Portrait layout. Each employee gets a row with a grey row number, a column with the name
     * above the id, and a log column where login AM/PM sit on the left and logout AM/PM on the
     * right. A thin separator row follows each employee. A null date means the current TimeKeeper
     * time. The date string must parse with TimeKeeper.DATE_FORMAT, or the ParseException reaches
     * the caller.
     */
    private void loadLogActivityPortrait(String date) throws Exception
    {
        // The table is cleared only when it already holds more than one child view. Every load
        // adds two rows per employee, so a reload after any non-empty load starts from an empty
        // table.
        if(table_layout2.getChildCount() > 1)
           table_layout2.removeAllViews();


        HashMap<String,EmpData> ocd_staffs = loadEmployeeData(date,user_mode_uid);
        // The TreeMap orders employees by ascending map key, and the row numbers below follow that
        // order rather than the hash map's order.
        TreeMap<String, EmpData> sortedStaffs = new TreeMap<String, EmpData>(ocd_staffs);


        //Setup the layout params for the rows
        TableRow.LayoutParams layout1 =  new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams layout2 =  new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);

        // Zero width with weight 0.5 against log_col's weight sum of 1.0 gives the login column
        // and the logout column half of the log column each.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);

        // Twelve-hour time with an AM/PM marker, e.g. 08:05 AM. It is handed to the Attendance
        // getters together with TimeKeeper.DATETIME_FORMAT.
        SimpleDateFormat time_format = new SimpleDateFormat("hh:mm a");
        int cnt = 1;
        Attendance att_today;

        int table_font_color = getResources().getColor(R.color.app_text_color);
        float txt_sz;
        // Tablets get 22sp text and phones 14sp; the same size is used for every cell in the row.
        if(MainActivity.isTablet(this))
            txt_sz = 22f;
        else
            txt_sz = 14f;

        Date d_date;
        if(date != null) {
            d_date = TimeKeeper.DATE_FORMAT.parse(date);
        }
        else
        {
            d_date =  TimeKeeper.getTime();
        }

        int activity_log_tbc_log_wd = getResources().getDimensionPixelSize(R.dimen.activity_log_tbc_log_wd);
        for(EmpData data: sortedStaffs.values())
        {
            // Looked up for the viewed day. It is only read when isLoggedInToday is true for that
            // day; otherwise the cells fall back to "No".
            att_today = data.getAttendance(d_date);
            //Row number
            TextView txt_num =  new TextView(this);
            txt_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_num.setTextColor(table_font_color);
            txt_num.setLayoutParams(layout2);
            // Post-increment shows the current count and then advances it, so the first employee
            // is numbered 1.
            txt_num.setText(""+cnt++);
            txt_num.setGravity(Gravity.CENTER);
            txt_num.setBackgroundColor(Color.parseColor("#dadada"));
            txt_num.setPadding(5,10,5,0);

            //ID
            TextView txt_id = new TextView(this);
            txt_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_id.setTextColor(getResources().getColor(R.color.qrpho_blue));
            txt_id.setLayoutParams(layout1);
            txt_id.setText(data.getId());
            txt_id.setGravity(Gravity.LEFT);
            txt_id.setPadding(5,10,5,10);
            //Name of the Staff
            TextView txt_name = new TextView(this);
            txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_name.setTextColor(table_font_color);
            txt_name.setLayoutParams(layout1);
            txt_name.setText(data.getName());
            txt_name.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.activity_log_tbc_name_wd));
            txt_name.setGravity(Gravity.LEFT);
            txt_name.setPadding(5,10,5,0);
            //Login in AM
            TextView txt_log_in_am = new TextView(this);
            txt_log_in_am.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_in_am.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_in_am.setTextColor(getResources().getColor(R.color.qrpho_red));
            txt_log_in_am.setLayoutParams(layout1);
            String cmnt;
            // An absence note blanks all four time cells. Without one, a login on that day shows
            // the formatted time and no login shows "No". The same three-way choice is repeated
            // for each of the four cells.
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogin_am(TimeKeeper.DATETIME_FORMAT,time_format) : "No";

            txt_log_in_am.setText(cmnt);
            txt_log_in_am.setGravity(Gravity.CENTER);
            txt_log_in_am.setWidth(activity_log_tbc_log_wd);
            txt_log_in_am.setPadding(5,10,5,0);
            //Login in PM
            TextView txt_log_in_pm = new TextView(this);
            txt_log_in_pm.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_in_pm.setTextColor(getResources().getColor(R.color.qrpho_red));
            txt_log_in_pm.setLayoutParams(layout1);
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogin_pm(TimeKeeper.DATETIME_FORMAT,time_format) : "No";
            txt_log_in_pm.setText(cmnt);
            txt_log_in_pm.setGravity(Gravity.CENTER);
            txt_log_in_pm.setWidth(activity_log_tbc_log_wd);
            txt_log_in_pm.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_in_pm.setPadding(5,10,5,10);
            //Logged Out AM
            TextView txt_log_out_am = new TextView(this);
            txt_log_out_am.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_out_am.setTextColor(getResources().getColor(R.color.qrpho_blue));
            txt_log_out_am.setLayoutParams(layout1);
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogout_am(TimeKeeper.DATETIME_FORMAT,time_format) : "No";
            txt_log_out_am.setText(cmnt);
            txt_log_out_am.setGravity(Gravity.CENTER);
            txt_log_out_am.setWidth(activity_log_tbc_log_wd);
            txt_log_out_am.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_out_am.setPadding(5,10,5,0);
            //Logged Out PM
            TextView txt_log_out_pm = new TextView(this);
            txt_log_out_pm.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_out_pm.setTextColor(getResources().getColor(R.color.qrpho_blue));
            txt_log_out_pm.setLayoutParams(layout1);
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogout_pm(TimeKeeper.DATETIME_FORMAT,time_format) : "No";
            txt_log_out_pm.setText(cmnt);
            txt_log_out_pm.setGravity(Gravity.CENTER);
            txt_log_out_pm.setWidth(activity_log_tbc_log_wd);
            txt_log_out_pm.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_out_pm.setPadding(5,10,5,10);

            // The name is added before the id, so the name sits on top in this vertical column.
            LinearLayout n_col = new LinearLayout(this);
            n_col.setOrientation(LinearLayout.VERTICAL);
            n_col.setLayoutParams(layout2);
            n_col.addView(txt_name);
            n_col.addView(txt_id);

            LinearLayout in_col = new LinearLayout(this);
            in_col.setOrientation(LinearLayout.VERTICAL);
            in_col.setLayoutParams(layout2);
            in_col.addView(txt_log_in_am);
            in_col.addView(txt_log_in_pm);

            LinearLayout out_col = new LinearLayout(this);
            out_col.setLayoutParams(layout2);
            out_col.setOrientation(LinearLayout.VERTICAL);
            out_col.addView(txt_log_out_am);
            out_col.addView(txt_log_out_pm);

            LinearLayout log_col = new LinearLayout(this);
            log_col.setLayoutParams(layout2);
            log_col.setOrientation(LinearLayout.HORIZONTAL);
            log_col.setGravity(Gravity.CENTER);
            log_col.setWeightSum(1.0f);
            log_col.addView(in_col,lp);
            log_col.addView(out_col,lp);

            TableRow row_layout = new TableRow(this);
            row_layout.setLayoutParams(layout1);
            row_layout.addView(txt_num);
            row_layout.addView(n_col);
            row_layout.addView(log_col);

            // A separator row: an empty TextView gives it content, the row_border drawable gives
            // it the line, and the minimum height of 1 keeps it thin.
            TableRow row = new TableRow(this);
            row.setBackground(getResources().getDrawable(R.drawable.row_border));
            row.addView(new TextView(this));
            row.setLayoutParams(layout1);
            row.setMinimumHeight(1);

            table_layout2.addView(row_layout, layout1);
            table_layout2.addView(row, layout1);
        }
        // Shown after every load, including one that adds no rows because no staff came back.
        CustomToast.notifyApp(this).showMessage("Done Loading Staffs!", Toast.LENGTH_SHORT);
    }
    /**
     * Runs the staff query on an AsyncTask and calls get(), which makes the caller wait for the
     * result. The map therefore comes back synchronously, and any ExecutionException or
     * InterruptedException is thrown to the caller.
     */
    private HashMap<String,EmpData> loadEmployeeData(String date, final String user_mode_uid) throws ExecutionException, InterruptedException
    {
        return new AsyncTask<String,Void,HashMap<String,EmpData>>(){

            @Override
            protected HashMap<String,EmpData> doInBackground(String... strings) {
                // strings[0] is the date (possibly null) and strings[1] the user id. An empty id
                // selects the overload that loads all staff for the date; a non-empty id passes
                // the id as well to limit the result.
                return strings[1].isEmpty() ? sql_db.loadOCDStaffs(new HashMap<String, EmpData>(),strings[0]) :
                        sql_db.loadOCDStaffs(new HashMap<String, EmpData>(),
                                strings[0],strings[1]);
            }

        }.execute(date,user_mode_uid).get();
    }
    /**
     * Landscape layout. It builds one wide row per employee with number, id, name, then an AM pair
     * (login and logout) and a PM pair (login and logout), followed by a border row. Date
     * handling, sorting and cell text rules match loadLogActivityPortrait.
     */
    private void loadLogActivity(String date) throws Exception
    {
        // Same rule as in portrait: the table is cleared only when it holds more than one child.
        if(table_layout.getChildCount() > 1)
           table_layout.removeAllViews();


        HashMap<String,EmpData> ocd_staffs = loadEmployeeData(date,user_mode_uid);
        TreeMap<String, EmpData> sortedStaffs = new TreeMap<String, EmpData>(ocd_staffs);


        //Setup the layout params for the rows
        TableRow.LayoutParams layout1 =  new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams layout2 =  new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);

        // Used as the layout params of every time cell. Each cell then takes half of its AM or PM
        // pair, because each pair has a weight sum of 1.0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);

        // Month-day-year with twelve-hour time and seconds. It is passed to the Attendance getters
        // in place of the portrait's shorter time pattern.
        SimpleDateFormat mdy_format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        int cnt = 1;
        Attendance att_today;

        int table_font_color = getResources().getColor(R.color.app_text_color);
        float txt_sz;
        if(MainActivity.isTablet(this))
            txt_sz = 22f;
        else
            txt_sz = 14f;

        Date d_date;
        if(date != null) {
            d_date = TimeKeeper.DATE_FORMAT.parse(date);
        }
        else
        {
            d_date =  TimeKeeper.getTime();
        }

        int activity_log_tbc_log_wd = getResources().getDimensionPixelSize(R.dimen.activity_log_tbc_log_wd);
        int activity_log_tbc_name_wd = getResources().getDimensionPixelSize(R.dimen.activity_log_tbc_name_wd);
        for(EmpData data: sortedStaffs.values())
        {
            att_today = data.getAttendance(d_date);
            //Row number
            TextView txt_num =  new TextView(this);
            txt_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_num.setTextColor(table_font_color);
            txt_num.setLayoutParams(layout2);
            txt_num.setText(""+cnt++);
            txt_num.setGravity(Gravity.CENTER);
            txt_num.setBackgroundColor(Color.parseColor("#dadada"));
            txt_num.setPadding(5,2,5,2);

            //ID
            TextView txt_id = new TextView(this);
            txt_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_id.setTextColor(getResources().getColor(R.color.qrpho_blue));
            txt_id.setLayoutParams(layout1);
            txt_id.setText(data.getId());
            txt_id.setGravity(Gravity.LEFT);
            txt_id.setPadding(5,2,5,2);
            //Name of the Staff
            TextView txt_name = new TextView(this);
            txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_name.setTextColor(table_font_color);
            txt_name.setLayoutParams(layout1);
            txt_name.setText(data.getName());
            txt_name.setMaxWidth(activity_log_tbc_name_wd);
            txt_name.setGravity(Gravity.LEFT);
            txt_name.setPadding(5,2,5,2);
            //Login in AM
            TextView txt_log_in_am = new TextView(this);
            txt_log_in_am.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_in_am.setTextColor(getResources().getColor(R.color.qrpho_red));
            txt_log_in_am.setLayoutParams(lp);
            String cmnt;
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogin_am(TimeKeeper.DATETIME_FORMAT,mdy_format) : "No";

            txt_log_in_am.setText(cmnt);
            txt_log_in_am.setWidth(activity_log_tbc_log_wd);
            txt_log_in_am.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_in_am.setPadding(5,2,5,2);
            //Login in PM
            TextView txt_log_in_pm = new TextView(this);
            txt_log_in_pm.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_in_pm.setTextColor(getResources().getColor(R.color.qrpho_red));
            txt_log_in_pm.setLayoutParams(lp);
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogin_pm(TimeKeeper.DATETIME_FORMAT,mdy_format) : "No";
            txt_log_in_pm.setText(cmnt);
            txt_log_in_pm.setWidth(activity_log_tbc_log_wd);
            txt_log_in_pm.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_in_pm.setPadding(5,2,5,2);
            //Logged Out AM
            TextView txt_log_out_am = new TextView(this);
            txt_log_out_am.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_out_am.setTextColor(getResources().getColor(R.color.qrpho_blue));
            txt_log_out_am.setLayoutParams(lp);
            if(data.getAbsenceNote() != null)
                cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogout_am(TimeKeeper.DATETIME_FORMAT,mdy_format) : "No";
            txt_log_out_am.setText(cmnt);
            txt_log_out_am.setWidth(activity_log_tbc_log_wd);
            txt_log_out_am.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            txt_log_out_am.setPadding(5,2,5,2);
            //Logged Out PM
            TextView txt_log_out_pm = new TextView(this);
            txt_log_out_pm.setTextSize(TypedValue.COMPLEX_UNIT_SP, txt_sz);
            txt_log_out_pm.setTextColor(getResources().getColor(R.color.qrpho_blue));
            txt_log_out_pm.setLayoutParams(lp);
            txt_log_out_pm.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            if(data.getAbsenceNote() != null)
                 cmnt = "";
            else
                cmnt = data.isLoggedInToday(d_date) ? att_today.getLogout_pm(TimeKeeper.DATETIME_FORMAT,mdy_format) : "No";

            txt_log_out_pm.setText(cmnt);
            txt_log_out_pm.setWidth(activity_log_tbc_log_wd);
            txt_log_out_pm.setPadding(5,2,5,2);

            // Pairs the AM login with the AM logout; row_layout2 below pairs the PM login with the
            // PM logout.
            LinearLayout row_layout1 = new LinearLayout(this);
            row_layout1.setLayoutParams(layout1);
            row_layout1.setGravity(Gravity.CENTER);
            row_layout1.setOrientation(LinearLayout.HORIZONTAL);
            row_layout1.setWeightSum(1.0f);
            row_layout1.addView(txt_log_in_am);
            row_layout1.addView(txt_log_out_am);

            LinearLayout row_layout2 = new LinearLayout(this);
            row_layout2.setLayoutParams(layout1);
            row_layout2.setGravity(Gravity.CENTER);
            row_layout2.setOrientation(LinearLayout.HORIZONTAL);
            row_layout2.setWeightSum(1.0f);
            row_layout2.addView(txt_log_in_pm);
            row_layout2.addView(txt_log_out_pm);

            TableRow row = new TableRow(this);
            row.setHapticFeedbackEnabled(true);
            row.setLayoutParams(layout1);
            row.addView(txt_num);
            row.addView(txt_id);
            row.addView(txt_name);
            row.addView(row_layout1);
            row.addView(row_layout2);

            // cnt has already been advanced past this row's number, so it is even for rows 1, 3, 5
            // and so on. For example, the first row shows "1", cnt is 2, and that row gets
            // even_row_color.
            if( (cnt % 2) == 0) {
                row.setBackgroundResource(R.color.even_row_color);
            }

            // The border row has no minimum height here, unlike the portrait separator.
            TableRow row2 = new TableRow(this);
            row2.setBackground(getResources().getDrawable(R.drawable.row_border));
            row2.addView(new TextView(this));
            row2.setLayoutParams(layout1);
            table_layout.addView(row, layout1);
            table_layout.addView(row2, layout1);
        }
        CustomToast.notifyApp(this).showMessage("Done Loading Staffs!", Toast.LENGTH_SHORT);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log_activity_menus, menu);
        // Applies authentic_user to the freshly inflated items. In user mode this is the call that
        // shows the date items, since onCreate set the flag without calling menuVisibility.
        menuVisibility();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    public void nextDate(MenuItem item) {
        // Calendar is lenient by default, so going past the month end rolls over. For example, day
        // 31 + 1 becomes the 1st of the next month.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        try {
            // The new day is formatted with TimeKeeper.DATE_FORMAT so that the loaders can parse
            // it back with the same pattern. Parse or load failures are caught here and leave the
            // table as it was.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                loadLogActivityPortrait(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
            else
                loadLogActivity(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
        } catch (Exception e) {

        }
        // Triggers onPrepareOptionsMenu so the date title shows the new calendar day.
        invalidateOptionsMenu();
    }

    public void prevDate(MenuItem item) {
        // Going below day 1 rolls back. For example, day 1 - 1 becomes the last day of the
        // previous month.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
        try {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                loadLogActivityPortrait(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
            else
                loadLogActivity(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
        } catch (Exception e) {

        }
        // Refreshes the date title the same way as nextDate.
        invalidateOptionsMenu();
    }

    public void selectDate(MenuItem item) {
        // setCalendar returns the fragment itself, which allows the chained construction. The
        // picker opens on the currently viewed day.
        DatePickerFragment frag = new DatePickerFragment().setCalendar(calendar);
        frag.setListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePickerDialog reports a zero-based month, which matches Calendar.MONTH, so
                // the values can be stored directly before the reload.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                try {
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        loadLogActivityPortrait(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
                    else
                        loadLogActivity(TimeKeeper.DATE_FORMAT.format(calendar.getTime()));
                } catch (Exception e) {

                }
                invalidateOptionsMenu();
            }
        });
        // The listener runs when the user confirms a date. Dismissing the picker leaves the
        // calendar and the table unchanged.
        frag.show(getSupportFragmentManager(), "date-picker");
    }
}
