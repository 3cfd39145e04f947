/*
 * Wraps a warning dialog with a progress message, a progress bar, and confirm and dismiss buttons.
 * The constructor inflates the view and keeps its widgets, and showStorageAlert builds and shows
 * the dialog. The other methods update the message, progress and button visibility while the
 * dialog is open. The context must be an Activity, and showStorageAlert must run before dismiss,
 * since the dialog is created there.
 */
package obmebex.qrattendancemonitor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class StorageNag {
    private String message;
    private String title;
    private boolean cancelable;
    private Context context;
    private AlertDialog dialog;
    private View customView;
    private TextView progress_message;
    private Button confirm_button;
    private ProgressBar progress_bar;
    private Button dismiss_button;

    public StorageNag(Context c, String ttl, String msg, boolean is_cancelable) {
        context = c;
        title = ttl;
        message = msg;
        cancelable = is_cancelable;
        // The cast fails for any context that is not an Activity.
        Activity activity = (Activity)c;

        //&view
        customView = activity.getLayoutInflater().inflate(
            R.layout.activity_clean_up,
            activity.findViewById(R.id.activity_cleanup_root)
        );

        progress_message = customView.findViewById(R.id.progress_message);
        confirm_button = customView.findViewById(R.id.confirm_button);
        progress_bar = customView.findViewById(R.id.progress_bar);
        // Determinate, so setProgress moves the bar to a fixed position.
        progress_bar.setIndeterminate(false);
        dismiss_button = customView.findViewById(R.id.dismiss_button);
    }

    //&show dialog
    public void showStorageAlert(View.OnClickListener on_confirm, boolean critical_level) {
        // At the critical level the confirm button reads CLOSE; the caller's listener decides what
        // it does.
        if (critical_level) {
            confirm_button.setText("CLOSE");
        }

        confirm_button.setOnClickListener(on_confirm);
        dismiss_button.setOnClickListener((v)->{
            dialog.dismiss();
        });

        // A new dialog is built on each call, reusing the same inflated view.
        dialog = new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setIcon(R.drawable.ic_warning_24px)
                                .setMessage(message)
                                .setView(customView)
                                .create();
        // The same flag controls both the back button and taps outside the dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
        dialog.show();
    }

    //&set alert message
    public void setAlertMessage(String msg) {
        progress_message.setText(msg);
    }

    //&set progress
    public void setProgress(int progress) {
        progress_bar.setProgress(progress);
    }

    //&confirm_button control
    public void toggleConfirmButton(boolean enabled) {
        // Hidden buttons use INVISIBLE, so they keep their space in the layout.
        confirm_button.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    //&progress control
    public void toggleProgressBar(boolean enabled) {
        progress_bar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    //&dismiss button control
    public void toggleDismissButton(boolean enabled) {
        dismiss_button.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    //&dismiss dialog
    public void dismiss() {
        dialog.dismiss();
    }
}
