/*
 * Logs connectivity changes. onReceive asks ConnectivityManager for the active network and stores
 * CONNECTED_TO_NETWORK or DISCONNECTED_FROM_NETWORK through EventLogger, with the time zone ID and
 * automatic-time value as JSON. On a connected network it also sends a FIND_MAC broadcast before
 * logging.
 */
package obmebex.qrattendancemonitor.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.AppEventTypes;
import obmebex.qrattendancemonitor.EventLogger;

public class WifiConnReceiver extends BroadcastReceiver {

    public static final String TAG = "WifiStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int auto_tm = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        ConnectivityManager con_manage = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();

        // Stays as the result when there is no active network (null) or when the network is
        // present but not connected.
        AppEventTypes evt_type = AppEventTypes.DISCONNECTED_FROM_NETWORK;
        if(inf != null && inf.isConnected())
        {
            //Request a MAC address lookup.
            Intent mac_lookup = new Intent("com.qrpho.imagechecker.FIND_MAC");
            // Sent only when connected, and before the event is written.
            context.sendBroadcast(mac_lookup);

            evt_type = AppEventTypes.CONNECTED_TO_NETWORK;
        }

        JSONObject json = new JSONObject();
        try
        {
            String tz_name = TimeZone.getDefault().getID();
            json.put("dev_timezone_set", tz_name);

            json.put("dev_auto_time_set", auto_tm);
        }
        catch (JSONException jex) {}

        EventLogger.getInstance(context).writeEventToDB(evt_type, json.toString());
    }
}
