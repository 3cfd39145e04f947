/*
 * Records each airplane-mode toggle as an app event. onReceive reads the broadcast's state to pick
 * the event type, and builds a JSON payload from the default time zone ID and the automatic-time
 * setting. It then shows a toast with the automatic-time value and hands the event to the
 * EventLogger singleton.
 */
package obmebex.qrattendancemonitor.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.AppEventTypes;
import obmebex.qrattendancemonitor.EventLogger;

public class AirplaneModeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppEventTypes evt_type = AppEventTypes.AIRPLANE_MODE_OFF;

        // If the setting cannot be read, the default 0 is used, so it is logged the same as
        // automatic time being off.
        int auto_tm = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        // A missing extra counts as false, which leaves the event type at AIRPLANE_MODE_OFF.
        boolean ap_state = intent.getBooleanExtra("state", false);

        if(ap_state)
        {
            evt_type = AppEventTypes.AIRPLANE_MODE_ON;
        }

        JSONObject json = new JSONObject();
        try
        {
            String tz_name = TimeZone.getDefault().getID();
            json.put("dev_timezone_set", tz_name);

            json.put("dev_auto_time_set", auto_tm);
        }
        catch (JSONException jex) {}

        Toast.makeText(context, "AP Mode Event: " + Integer.toString(auto_tm), Toast.LENGTH_LONG).show();

        EventLogger.getInstance(context).writeEventToDB(evt_type, json.toString());
    }
}
