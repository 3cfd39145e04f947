package obmebex.qrattendancemonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.HashMap;

/**
 * App-wide state: the scan method, the files directory and the alarm settings, loaded from
 * qrpho_app_settings when the process starts.
 */
public class QRphoApplication extends Application {

    public enum QRSCANNING {
        NORMAL,
        CONTACTLESS
    }

    public static QRSCANNING SCAN_METHOD = QRSCANNING.NORMAL;
    public static File FILES_DIR;
    public static String ALARM_ENABLED = "1";
    public static int ALARM_DURATION = 15;
    public static String ALARM_STOPCODE = "QRPHO123";

    @Override
    public void onCreate() {
        super.onCreate();
        FILES_DIR = getFilesDir();

        HashMap<String, String> settings = QRphoDBHelper.getInstance(this).loadAppSettings();
        SCAN_METHOD = "CONTACTLESS".equals(settings.get("scan_method")) ? QRSCANNING.CONTACTLESS : QRSCANNING.NORMAL;
        if (settings.get("app_alarm") != null) ALARM_ENABLED = settings.get("app_alarm");
        try {
            if (settings.get("alarm_duration") != null) ALARM_DURATION = Integer.parseInt(settings.get("alarm_duration"));
        } catch (NumberFormatException e) {
            // Not a whole number (such as the "" an empty save stores): the default stays.
        }
        if (settings.get("alarm_stop_code") != null) ALARM_STOPCODE = settings.get("alarm_stop_code");
    }

    /**
     * Restarts the app at its launcher on a fresh task and closes the calling activity.
     */
    public static void reboot(Activity activity) {
        Intent i = new Intent(activity, SplashScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finish();
    }
}
