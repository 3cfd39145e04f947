/*
 * Holds shared date, date-time and time formats, the current time, and three cut-off times of day
 * that are parsed once and cached. The cut-offs are parsed with the time-only format, so each lies
 * on the epoch day and must be compared with times parsed the same way.
 */
package obmebex.qrattendancemonitor;

import android.os.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeKeeper {

    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * These stay null until first use; a failed parse leaves them null, so the getter returns null
     * and tries again on the next call.
     */
    private static Date PM, AM, NT;

    public static Date PM() {
        if (PM == null) {
            try {PM = TimeKeeper.TIME_FORMAT.parse("13:00:00");}
            catch (ParseException e) {
                // The parse error text is sent to MainActivity's handler with what set to 0.
                Message m = Message.obtain();
                m.obj = e.toString();
                m.what = 0;
                MainActivity.handler.sendMessage(m);
            }
        }
        return PM;
    }

    public static Date AM() {
        if (AM == null) {
            try {AM = TimeKeeper.TIME_FORMAT.parse("12:00:00");}
            catch (ParseException e) {
                Message m = Message.obtain();
                m.obj = e.toString();
                m.what = 0;
                MainActivity.handler.sendMessage(m);
            }
        }
        return AM;
    }

    public static Date NT() {
        if (NT == null) {
            try {NT = TimeKeeper.TIME_FORMAT.parse("18:00:00");}
            catch (ParseException e) {
                Message m = Message.obtain();
                m.obj = e.toString();
                m.what = 0;
                MainActivity.handler.sendMessage(m);
            }
        }
        return NT;
    }

    public static Date getTime(){
        return Calendar.getInstance().getTime();
    }
}
