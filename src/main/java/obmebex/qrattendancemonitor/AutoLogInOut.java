package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Runnable singleton that logs staff in or out automatically, based on the time of day and the app
 * settings.
 */
public class AutoLogInOut implements Runnable{
    private static AutoLogInOut INSTANCE = null;
    private HashMap<String, String> settings;
    private HashMap<String, EmpData> data;
    private QRphoDBHelper db;
    private Context context;
    private Date date_12, date_1;

    private AutoLogInOut(Context context) throws Exception{
        this.context = context;
        this.db = QRphoDBHelper.getInstance(context);
        this.data = new HashMap<>();
        this.date_12 = MainActivity.AM;
        this.date_1 = MainActivity.PM;
    }

    /**
     * Only the first call's context is kept. settings is replaced on every call, so the latest map
     * wins.
     */
    public static synchronized AutoLogInOut getInstance(Context context, HashMap<String, String> settings) throws Exception{
        if(INSTANCE == null){
            INSTANCE = new AutoLogInOut(context);
        }
        INSTANCE.settings = settings;

        return INSTANCE;
    }

    private void executeAutoTask(){
        try{
            // Staff and attendance are reloaded on each run, so decisions follow the database and
            // not the previous run.
            data.clear();
            data = db.loadOCDStaffs(data);

            // Get Current Time without the date
            Date curr_time = TimeKeeper.getTime();
            // The round trip through TIME_FORMAT drops the date part, so the comparisons with
            // date_1 and date_12 use time of day only.
            Date time_of_day = MainActivity.TIME_FORMAT.parse(MainActivity.TIME_FORMAT.format(curr_time));

            // The later bound is checked first. In the afternoon the noon logout runs before the
            // auto login, and each is gated by its own setting.
            if(time_of_day.after(date_1)){
                // Settings hold strings: "true" turns auto logout on, and auto_login is "a" or
                // "b". A missing key leaves the feature off.
                if("true".equals(settings.get("auto_logout"))){
                    // Execute the Auto Log out code...
                    autoLogOut(false);
                }

                if("a".equals(settings.get("auto_login"))){
                    // Execute the Auto Log in code...
                    autoLogIn(true);
                }
                else if("b".equals(settings.get("auto_login"))){
                    // Execute the Auto Log in code...
                    autoLogIn(false);
                }
            }
            else if(time_of_day.after(date_12)){
                // It's already past 12:00 PM
                if("true".equals(settings.get("auto_logout"))){
                    // Execute the Auto Log out code...
                    autoLogOut(true);
                }
            }
        }
        catch (Exception exc){
            MainActivity.writeToErrorLog(exc.toString());
            // context is cast to MainActivity here, so getInstance must be given a MainActivity.
            CustomToast.notifyApp((MainActivity) context).showMessage("An Error occurred, check Error Log for info...", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void run() {
        executeAutoTask();
    }

    /**
     * The login is stamped at 13:00:00 when auto_a is true and 13:30:00 otherwise. The date comes
     * from the device Calendar.
     */
    private void autoLogIn(boolean auto_a){
        // Log in everyone that is still Logged Out for the Afternoon...
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, auto_a ? 0 : 30);
        c.set(Calendar.SECOND, 0);

        Date today = TimeKeeper.getTime();
        for(EmpData staff : data.values()){
            Attendance att = staff.getAttendance(today);

            // Only staff who logged out for the morning and have no afternoon login yet are
            // affected. Staff with no attendance record for today are skipped.
            if(att != null
                    && att.isLoggedOutAM()
                    && !att.isLoggedInPM()){
                // insert an entry that this particular staff has logged In, for the particular day...
                Message m = Message.obtain();
                m.what = 0;

                String tm = MainActivity.DATETIME_FORMAT.format(c.getTime());

                // ContentValues to be inserted in the database...
                ContentValues cvs = new ContentValues();
                cvs.put("staff_id", staff.getId());
                cvs.put("the_date", tm);
                cvs.put("staff_image", "");
                cvs.put("log_mode", "0");

                if(db.insertData("qrpho_attendance", cvs)){
                    // if inserting to the database is successfull...
                    m.obj = "Auto Login Success";
                    // arg1 asks MainActivity to refresh its table, and only on a successful
                    // insert.
                    m.arg1 = MainActivity.REFRESH_EMPLOYEE_TABLE;

                    // Add the new Log in time...
                    att.setLogin_pm(tm);
                }
                else{
                    m.obj = "Auto Login Failed";
                }

                MainActivity.handler.sendMessage(m);
            }
        }
    }

    /**
     * Every logout is stamped at 12:00:00 today, whenever this runs.
     */
    private void autoLogOut(boolean is_noon){
        // Log out everyone that is still Logged in...
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        Date today = TimeKeeper.getTime();
        for(EmpData staff : data.values()){
            Attendance att = staff.getAttendance(today);

            if(att != null
                    && att.isLoggedInAM()
                    && !att.isLoggedOutAM()){
                // insert an entry that this particular staff has logged Out, for the particular day...
                Message m = Message.obtain();
                m.what = 0;

                String tm = MainActivity.DATETIME_FORMAT.format(c.getTime());

                // ContentValues to be inserted in the database...
                ContentValues cvs = new ContentValues();
                cvs.put("staff_id", staff.getId());
                cvs.put("the_date", tm);
                cvs.put("staff_image", "");
                // log_mode "1" marks a logout and "0" a login, in the same table.
                cvs.put("log_mode", "1");

                if(db.insertData("qrpho_attendance", cvs)){
                    // if inserting to the database is successfull...
                    m.obj = "Auto Logout Success";
                    m.arg1 = MainActivity.REFRESH_EMPLOYEE_TABLE;

                    // Add the new Log out time...
                    att.setLogout_am(tm);
                }
                else{
                    m.obj = "Auto Logout Failed";
                }

                MainActivity.handler.sendMessage(m);
            }
        }
    }
}
