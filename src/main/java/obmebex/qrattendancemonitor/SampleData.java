/*
 * Seeds the app's SQLite tables with two default settings, five staff rows and twelve attendance
 * rows, writing each one through SQLiteDatabase.insert on a database the caller passes in. The
 * four methods keep no state of their own and can run in any order. Every attendance row carries
 * the staff_id of the first staff row. The two attendance methods build their timestamps by
 * changing one Calendar field by field. Each ends by posting a text message to
 * MainActivity.handler, which must already exist when they run.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Message;

import java.util.Calendar;

public class SampleData {

    /**
     * Adds two key/value rows to qrpho_app_settings. SQLiteDatabase.insert reports a failed row by
     * returning -1 rather than throwing, so if one row is rejected the other is still attempted
     * and the caller hears nothing.
     */
    public static void insertDefaultSettings(SQLiteDatabase db){
        SQLiteDatabase conn = db;

        ContentValues settings_1 = new ContentValues();
        settings_1.put("settings_key","SERVER_URL");
        settings_1.put("settings_value","http://192.168.0.51/staffportal/");

        ContentValues settings_3  = new ContentValues();
        settings_3.put("settings_key","auto_log_settings");
        // Four flags are packed into one value as name='value' pairs split by semicolons, so
        // whatever reads this setting has to split it the same way.
        settings_3.put("settings_value","am_in_auto='false';am_out_auto='false';pm_in_auto='false';pm_out_auto='false'");

        conn.insert("qrpho_app_settings",null,settings_1);
        conn.insert("qrpho_app_settings",null,settings_3);
    }

    /**
     * Adds five rows to qrpho_employee, one Administrator, one HR and three EMPLOYEE, each stamped
     * with the current time in MainActivity.DATETIME_FORMAT. No transaction is opened here, so
     * unless the caller holds one, each insert commits on its own and earlier rows stay if a later
     * one fails.
     */
    public static void insertSampleStaff(SQLiteDatabase db) throws SQLiteException {
        SQLiteDatabase conn = db;

        ContentValues st_admin = new ContentValues();
        st_admin.put("staff_name","JOHN SMITH");
        st_admin.put("staff_id","05-1-00563");
        st_admin.put("staff_role","Administrator");
        // Each row asks a fresh Calendar for the current time, so the five stamps can differ by
        // the moments between these calls.
        st_admin.put("insert_update_time",MainActivity.DATETIME_FORMAT.format(Calendar.getInstance().getTime()));

        ContentValues st_hr = new ContentValues();
        st_hr.put("staff_name","MARY SMITH-JONES");
        st_hr.put("staff_id","05-1-00564");
        st_hr.put("staff_role","HR");
        st_hr.put("insert_update_time",MainActivity.DATETIME_FORMAT.format(Calendar.getInstance().getTime()));

        ContentValues st_emp1 = new ContentValues();
        st_emp1.put("staff_name","ANNA C. REYES");
        st_emp1.put("staff_id","0026");
        st_emp1.put("staff_role","EMPLOYEE");
        st_emp1.put("insert_update_time",MainActivity.DATETIME_FORMAT.format(Calendar.getInstance().getTime()));

        ContentValues st_emp2 = new ContentValues();
        st_emp2.put("staff_name","PETER B. CRUZ");
        st_emp2.put("staff_id","0018");
        st_emp2.put("staff_role","EMPLOYEE");
        st_emp2.put("insert_update_time",MainActivity.DATETIME_FORMAT.format(Calendar.getInstance().getTime()));

        ContentValues st_emp3 = new ContentValues();
        st_emp3.put("staff_name","MARK DAVID LEE");
        st_emp3.put("staff_id","0030");
        st_emp3.put("staff_role","EMPLOYEE");
        st_emp3.put("insert_update_time",MainActivity.DATETIME_FORMAT.format(Calendar.getInstance().getTime()));

        conn.insert("qrpho_employee",null,st_admin);
        conn.insert("qrpho_employee",null,st_hr);
        conn.insert("qrpho_employee",null,st_emp1);
        conn.insert("qrpho_employee",null,st_emp2);
        conn.insert("qrpho_employee",null,st_emp3);
    }

    /**
     * Adds six login rows (log_mode "0") for the staff_id of the first employee row. One Calendar,
     * c5, is reused, and each set call changes only the named fields, so every row inherits all
     * the fields set for the rows before it.
     */
    public static void insertSampleStaffLoginAttendance(SQLiteDatabase db) throws SQLiteException {
       SQLiteDatabase conn = db;

        Calendar c5 = Calendar.getInstance();
        // Calendar months are zero-based, so 3 is the fourth month. Fields never set here, such as
        // milliseconds, keep the values of the moment getInstance ran.
        c5.set(Calendar.YEAR,2016);c5.set(Calendar.MONTH,3);c5.set(Calendar.DAY_OF_MONTH,27);
        c5.set(Calendar.HOUR_OF_DAY,7);c5.set(Calendar.MINUTE,5);c5.set(Calendar.SECOND,10);

        ContentValues at_ex0 = new ContentValues();
        at_ex0.put("staff_id","05-1-00563");
        at_ex0.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex0.put("log_mode","0");
        at_ex0.put("staff_image","");

        // Only day and minute change, while hour 7 and second 10 carry over, giving 07:11:10 on
        // day 28.
        c5.set(Calendar.DAY_OF_MONTH,28);c5.set(Calendar.MINUTE,11);
        ContentValues at_ex1 = new ContentValues();
        at_ex1.put("staff_id","05-1-00563");
        at_ex1.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex1.put("log_mode","0");
        at_ex1.put("staff_image","");

        // Day 23 at 07:17:10, so the rows are not inserted in date order.
        c5.set(Calendar.DAY_OF_MONTH,23);c5.set(Calendar.MINUTE,17);
        ContentValues at_ex2 = new ContentValues();
        at_ex2.put("staff_id","05-1-00563");
        at_ex2.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex2.put("log_mode","0");
        at_ex2.put("staff_image","");

        // Day goes back to 27 and the hour jumps to 13, so the last three rows are afternoon
        // logins: 13:20:10 here, then 13:08:10 on day 28 and 13:15:10 on day 23.
        c5.set(Calendar.DAY_OF_MONTH,27);
        c5.set(Calendar.HOUR_OF_DAY,13);c5.set(Calendar.MINUTE,20);
        ContentValues at_ex3 = new ContentValues();
        at_ex3.put("staff_id","05-1-00563");
        at_ex3.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex3.put("log_mode","0");
        at_ex3.put("staff_image","");

        c5.set(Calendar.DAY_OF_MONTH,28);c5.set(Calendar.MINUTE,8);
        ContentValues at_ex4 = new ContentValues();
        at_ex4.put("staff_id","05-1-00563");
        at_ex4.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex4.put("log_mode","0");
        at_ex4.put("staff_image","");

        c5.set(Calendar.DAY_OF_MONTH,23);c5.set(Calendar.MINUTE,15);
        ContentValues at_ex5 = new ContentValues();
        at_ex5.put("staff_id","05-1-00563");
        at_ex5.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex5.put("log_mode","0");
        at_ex5.put("staff_image","");

        long r1 = 0;
        r1 += conn.insert("qrpho_attendance", null, at_ex0);
        r1 += conn.insert("qrpho_attendance",null, at_ex1);
        r1 += conn.insert("qrpho_attendance", null, at_ex2);
        r1 += conn.insert("qrpho_attendance",null, at_ex3);
        r1 += conn.insert("qrpho_attendance",null, at_ex4);
        r1 += conn.insert("qrpho_attendance",null, at_ex5);

        // Message.obtain reuses a pooled Message. sendMessage only queues it, and
        // MainActivity.handler reads what 0 and the text in obj on its own thread.
        Message msg = Message.obtain();
        msg.obj = r1+" Rows Inserted for Logins";
        msg.what = 0;
        MainActivity.handler.sendMessage(msg);
    }

    /**
     * Follows the same pattern as the login method but with log_mode "1" and later hours, for the
     * same staff_id and the same day order 27, 28, 23. These rows set no staff_image, so that
     * column gets whatever the table gives a column left out of an insert.
     */
    public static void insertSampleStaffLogoutAttendance(SQLiteDatabase db) throws SQLiteException {
        SQLiteDatabase conn = db;

        Calendar c5 = Calendar.getInstance();
        c5.set(Calendar.YEAR,2016);c5.set(Calendar.MONTH,3);c5.set(Calendar.DAY_OF_MONTH,27);
        // Starts at 12:05:10 on day 27. The next two rows keep hour 12 and second 10, giving
        // 12:11:10 on day 28 and 12:17:10 on day 23.
        c5.set(Calendar.HOUR_OF_DAY,12);c5.set(Calendar.MINUTE,5);c5.set(Calendar.SECOND,10);

        ContentValues at_ex0 = new ContentValues();
        at_ex0.put("staff_id","05-1-00563");
        at_ex0.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex0.put("log_mode","1");

        c5.set(Calendar.DAY_OF_MONTH,28);c5.set(Calendar.MINUTE,11);
        ContentValues at_ex1 = new ContentValues();
        at_ex1.put("staff_id","05-1-00563");
        at_ex1.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex1.put("log_mode","1");

        c5.set(Calendar.DAY_OF_MONTH,23);c5.set(Calendar.MINUTE,17);
        ContentValues at_ex2 = new ContentValues();
        at_ex2.put("staff_id","05-1-00563");
        at_ex2.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex2.put("log_mode","1");

        // Day goes back to 27 and the hour to 17, giving 17:20:10 here, then 17:08:10 on day 28
        // and 17:15:10 on day 23.
        c5.set(Calendar.DAY_OF_MONTH,27);c5.set(Calendar.HOUR_OF_DAY,17);c5.set(Calendar.MINUTE,20);
        ContentValues at_ex3 = new ContentValues();
        at_ex3.put("staff_id","05-1-00563");
        at_ex3.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex3.put("log_mode","1");

        c5.set(Calendar.DAY_OF_MONTH,28);c5.set(Calendar.MINUTE,8);
        ContentValues at_ex4 = new ContentValues();
        at_ex4.put("staff_id","05-1-00563");
        at_ex4.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex4.put("log_mode","1");

        c5.set(Calendar.DAY_OF_MONTH,23);c5.set(Calendar.MINUTE,15);
        ContentValues at_ex5 = new ContentValues();
        at_ex5.put("staff_id","05-1-00563");
        at_ex5.put("the_date",MainActivity.DATETIME_FORMAT.format(c5.getTime()));
        at_ex5.put("log_mode","1");

        long r2 = 0;
        r2 += conn.insert("qrpho_attendance",null, at_ex0);
        r2 += conn.insert("qrpho_attendance",null, at_ex1);
        r2 += conn.insert("qrpho_attendance",null, at_ex2);
        r2 += conn.insert("qrpho_attendance",null, at_ex3);
        r2 += conn.insert("qrpho_attendance",null, at_ex4);
        r2 += conn.insert("qrpho_attendance",null, at_ex5);

        Message msg = Message.obtain();
        msg.obj = r2+" Rows Inserted for Logouts";
        msg.what = 0;
        MainActivity.handler.sendMessage(msg);

    }

}
