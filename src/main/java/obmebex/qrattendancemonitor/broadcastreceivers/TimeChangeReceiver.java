/*
 * Logs clock and date changes. onReceive acts only on the time-changed and date-changed actions.
 * For those it sets require_internet when automatic time is off, then stores a TIME_CHANGED or
 * DATE_CHANGED event through EventLogger. The event is JSON holding the change kind, the current
 * date, the last time seen by TimeCheckWorker, the time zone ID and the automatic-time value. The
 * toast is shown for every broadcast, whether or not anything is logged.
 */
package obmebex.qrattendancemonitor.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.AppEventTypes;
import obmebex.qrattendancemonitor.EventLogger;
import obmebex.qrattendancemonitor.QRphoSettingsObj;
import obmebex.qrattendancemonitor.workers.TimeCheckWorker;

public class TimeChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "TimeChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //Last time value recorded by the time check worker
        String last_known_time = TimeCheckWorker.LAST_KNOWN_TIME.get();

        String tz_name = TimeZone.getDefault().getID();

        int auto_tm = Settings.Global.getInt(context.getContentResolver(),Settings.Global.AUTO_TIME, 0);

        String change_evt_cap = "";
        boolean add_to_logs = false;

        // Any other action leaves add_to_logs false and change_evt_cap empty, so nothing is
        // stored.
        switch(intent.getAction())
        {
            case Intent.ACTION_TIME_CHANGED:
                add_to_logs = true;
                change_evt_cap = "time";
                break;
            case Intent.ACTION_DATE_CHANGED:
                add_to_logs = true;
                change_evt_cap = "date";
                break;
        }

        if(add_to_logs)
        {
            if(auto_tm == 0)
            {
                QRphoSettingsObj.getInstance(context).qrphoPutAppSettings("require_internet", "1");
            }

            JSONObject json = new JSONObject();
            try
            {
                json.put("change_evt_captured", change_evt_cap);
                json.put("change_evt_datetime", new Date());

                // Falls back to the current date when the worker has not recorded a value yet, so
                // this field is never null.
                json.put("last_known_time", (last_known_time != null) ? last_known_time : new Date());

                json.put("dev_timezone_set", tz_name);

                json.put("dev_auto_time_set", auto_tm);

                // Inside this branch change_evt_cap is only "time" or "date", so every value other
                // than "date" maps to TIME_CHANGED.
                AppEventTypes evt_type = (change_evt_cap.equals("date")) ? AppEventTypes.DATE_CHANGED : AppEventTypes.TIME_CHANGED;

                // The write sits inside the try, so a JSONException from any put above skips
                // logging this event.
                EventLogger.getInstance(context).writeEventToDB(evt_type, json.toString());
            }
            catch (JSONException jex) {}
        }

        Toast.makeText(context, "Time Change Event: " + Integer.toString(auto_tm), Toast.LENGTH_LONG).show();
    }
}
