/*
 * Two static helpers that differ only in their title. Each passes the activity, a fixed title and
 * the message to a new CustomAlertDialogNew.
 */
package obmebex.qrattendancemonitor;

import android.app.Activity;

/**
 * One-line warning and success messages in the custom_alert_dialog look.
 */
public class CustomAlertDialog {

    public static void showWarning(Activity activity, String message) {
        show(activity, "Warning", message);
    }

    public static void showSuccess(Activity activity, String message) {
        show(activity, "Success", message);
    }

    /**
     * Every call builds its own dialog object, and nothing is kept between calls.
     */
    private static void show(Activity activity, String title, String message) {
        CustomAlertDialogNew dialog = new CustomAlertDialogNew(activity);
        dialog.setDialogTitle(title);
        dialog.setDialogMessage(message);
    }
}
