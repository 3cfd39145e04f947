/*
 * Declares an Android broadcast receiver whose callback returns at once, ignoring the delivered
 * intent and context.
 */
package obmebex.qrattendancemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiConnReceiver extends BroadcastReceiver {
    public WifiConnReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
