/*
 * Accepts a broadcast and does nothing with it, so no event is logged for it.
 */
package obmebex.qrattendancemonitor.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GPSChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
