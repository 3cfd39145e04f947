/*
 * Shows one staff member's attendance for this month as a table, one row per day. Each row holds
 * the date, then morning login and logout, then afternoon login and logout. A time cell is filled
 * only when that login or logout happened; its stored date-time text is parsed and reformatted to
 * show the time alone. Without staff data in the intent, a single "No Data" row is shown instead.
 */
package obmebex.qrattendancemonitor;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class StaffAttendanceView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_attendance_view);

        Toolbar myToolbar = findViewById(R.id.staff_view_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Null when the intent carries no EMP_DATA, which selects the "No Data" branch below.
        EmpData ocd_emp_data = getIntent().getParcelableExtra("EMP_DATA");
        if (ocd_emp_data != null) {
            // One layout object is shared by every cell and row built in the loop.
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView staff_name = findViewById(R.id.staff_name);
            staff_name.setText(ocd_emp_data.getName());

            int table_font_color = getResources().getColor(R.color.app_text_color);
            // Formats only the time of day; the next pattern formats the date column, e.g. "Mon
            // Jan 6, 2025".
            SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss a");
            SimpleDateFormat date_format = new SimpleDateFormat("E MMM d, yyyy");

            try {
                ArrayList<Attendance> my_attendance_this_month = ocd_emp_data.getMyAttendanceThisMonth();

                // Padding values are in pixels and apply to every cell.
                int pad_left = 35, pad_right = 35, pad_up = 10, pad_down = 10;

                //&append rows to att_view table
                for (Attendance att: my_attendance_this_month) {
                    //&date
                    TextView log_date = new TextView(StaffAttendanceView.this);
                    log_date.setLayoutParams(params);
                    log_date.setGravity(Gravity.CENTER);
                    log_date.setPadding(pad_left, pad_up, pad_right, pad_down);
                    log_date.setText(date_format.format(att.getThe_date()));
                    log_date.setTextColor(table_font_color);

                    //&login am
                    TextView log_in_am = new TextView(StaffAttendanceView.this);
                    log_in_am.setLayoutParams(params);
                    log_in_am.setGravity(Gravity.CENTER);
                    log_in_am.setPadding(pad_left, pad_up, pad_right, pad_down);
                    // A time that was never logged leaves its cell blank, so the columns stay
                    // aligned.
                    if (att.isLoggedInAM()) {
                        // The stored text is parsed with MainActivity's date-time format, then
                        // reformatted; text that does not parse throws and stops the loop.
                        log_in_am.setText(time_format.format(MainActivity.DATETIME_FORMAT.parse(att.getLogin_am())));
                    }
                    log_in_am.setTextColor(table_font_color);

                    //&login pm
                    TextView log_in_pm = new TextView(StaffAttendanceView.this);
                    log_in_pm.setLayoutParams(params);
                    log_in_pm.setGravity(Gravity.CENTER);
                    log_in_pm.setPadding(pad_left, pad_up, pad_right, pad_down);
                    if (att.isLoggedInPM()) {
                        log_in_pm.setText(time_format.format(MainActivity.DATETIME_FORMAT.parse(att.getLogin_pm())));
                    }
                    log_in_pm.setTextColor(table_font_color);

                    //&logout am
                    TextView log_out_am = new TextView(StaffAttendanceView.this);
                    log_out_am.setLayoutParams(params);
                    log_out_am.setGravity(Gravity.CENTER);
                    log_out_am.setPadding(pad_left, pad_up, pad_right, pad_down);
                    if (att.isLoggedOutAM()) {
                        log_out_am.setText(time_format.format(MainActivity.DATETIME_FORMAT.parse(att.getLogout_am())));
                    }
                    log_out_am.setTextColor(table_font_color);

                    //&logout pm
                    TextView log_out_pm = new TextView(StaffAttendanceView.this);
                    log_out_pm.setLayoutParams(params);
                    log_out_pm.setGravity(Gravity.CENTER);
                    log_out_pm.setPadding(pad_left, pad_up, pad_right, pad_down);
                    if (att.isLoggedOutPM()) {
                        log_out_pm.setText(time_format.format(MainActivity.DATETIME_FORMAT.parse(att.getLogout_pm())));
                    }
                    log_out_pm.setTextColor(table_font_color);

                    //&new row
                    TableRow trow = new TableRow(StaffAttendanceView.this);
                    trow.setLayoutParams(params);
                    trow.setHapticFeedbackEnabled(true);

                    //&add to row
                    trow.addView(log_date);
                    // Cells are added in the order date, in AM, out AM, in PM, out PM, which
                    // differs from the order they were built.
                    trow.addView(log_in_am);
                    trow.addView(log_out_am);
                    trow.addView(log_in_pm);
                    trow.addView(log_out_pm);

                    //&add to attendance view
                    TableLayout attendance_view = findViewById(R.id.att_view);
                    // Each finished row is appended, so rows appear in the list's order.
                    attendance_view.addView(trow, params);
                }
            }
            catch(Exception exc) {
                // On any failure, rows already added stay on screen and the error text is sent to
                // MainActivity's handler as the message object.
                Message m = Message.obtain();
                m.obj = exc.toString();
                MainActivity.handler.sendMessage(m);
            }
        }
        else {
            //&no data
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

            //&message
            TextView no_data = new TextView(this);
            // Fills the table with a centered single-cell message.
            no_data.setLayoutParams(params);
            no_data.setTextColor(getResources().getColor(R.color.app_text_color));
            no_data.setGravity(Gravity.CENTER);
            no_data.setPadding(25, 10, 25, 10);
            no_data.setText("-- No Data to show --");

            //&new row
            TableRow trow = new TableRow(this);
            trow.setLayoutParams(params);
            trow.addView(no_data);

            //&view for set values
            TableLayout attendance_view = findViewById(R.id.att_view);
            attendance_view.addView(trow, params);
        }
    }
}
