/*
 * Shows a short text message in a dialog that closes itself three seconds after it appears.
 * Instances are made through createDialog. showMessage does nothing while the dialog is already
 * open, so repeated calls start no extra timers.
 */
package obmebex.qrattendancemonitor;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SymphMessageAlertDialog {
    private AlertDialog dialog;
    private AppCompatActivity context;

    //&constructor
    private SymphMessageAlertDialog(AppCompatActivity c, String msg) {
        context = c;
        View view = context.getLayoutInflater().inflate(R.layout.activity_symph_message_dialog, null);
        ((TextView) view.findViewById(R.id.symph_message)).setText(msg);

        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        // Needs the dialog's window, which create() has made by this point.
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
    }

    /*
     * static methods
     */
    public static SymphMessageAlertDialog createDialog(AppCompatActivity c, String msg) { return new SymphMessageAlertDialog(c, msg); }

    //&show message
    public void showMessage() {
        if (!dialog.isShowing()) {
            dialog.show();
            // The delayed close runs on the main thread 3000 ms after showing; closeMessage does
            // nothing if the dialog was already closed.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() { closeMessage(); }
            }, 3000);
        }
    }

    //&close message
    public void closeMessage() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
