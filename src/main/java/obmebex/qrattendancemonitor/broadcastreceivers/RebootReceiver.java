/*
 * Runs on the reboot broadcast. It stores the automatic-time setting as an app setting and sets
 * require_internet when automatic time is off. It then shows a toast and logs a DEVICE_REBOOT
 * event with the time zone ID and automatic-time value as JSON.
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
import obmebex.qrattendancemonitor.QRphoSettingsObj;

public class RebootReceiver extends BroadcastReceiver {

    public static final String TAG = "RebootReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int auto_tm = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        // The int is turned into a string, so "1" or "0" is what gets stored under this key.
        QRphoSettingsObj.getInstance(context).qrphoPutAppSettings("autotime_after_reboot", "" + auto_tm);

        // The code only ever sets the flag here; when automatic time is on, any earlier
        // require_internet value is left as it was.
        if(auto_tm == 0)
        {
            QRphoSettingsObj.getInstance(context).qrphoPutAppSettings("require_internet", "1");
        }

        JSONObject json = new JSONObject();
        try
        {
            String tz_name = TimeZone.getDefault().getID();
            json.put("dev_timezone_set", tz_name);

            json.put("dev_auto_time_set", auto_tm);
        }
        catch (JSONException jex) {}

        Toast.makeText(context, "Reboot Event: " + Integer.toString(auto_tm), Toast.LENGTH_LONG).show();

        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.DEVICE_REBOOT, json.toString());
    }
}
