/*
 * Wraps an AlertDialog whose content is an inflated custom layout with a title, a message and one
 * button that dismisses it. Back presses and outside touches cannot cancel it, so it closes only
 * through that button or dismiss(). Callers change the title and message through the setters,
 * which work before or after the dialog is shown.
 */
package obmebex.qrattendancemonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomAlertDialogNew {

    private TextView dialog_message;
    private TextView dialog_title;

    private Button positive_button;
    private AlertDialog dialog;

    /**
     * Shows the dialog at once. Use the two-argument form with false to set the text before
     * calling showDialog().
     */
    public CustomAlertDialogNew(Context context){
        this(context, true);
    }

    /**
     * Builds the dialog; it is shown at once only when show_now is true, otherwise by showDialog().
     */
    public CustomAlertDialogNew(Context context, boolean show_now){
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.custom_alert_dialog, null);

        dialog_message = view.findViewById(R.id.dialog_message);
        dialog_title = view.findViewById(R.id.dialog_title);

        positive_button = view.findViewById(R.id.positive);
        // The lambda reads the dialog field when the button is clicked, not when the lambda is
        // created. That is why the field can be assigned only after this line.
        positive_button.setOnClickListener(v -> dialog.dismiss());

        dialog = new AlertDialog.Builder(context)
                .setView(view).create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Replaces the default window background with the app's dialog_background drawable. The
        // window exists once create() has returned.
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
        if(show_now) dialog.show();
    }

    public void showDialog(){
        dialog.show();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public AlertDialog getDialog(){
        return dialog;
    }

    public void setDialogTitle(String title){
        dialog_title.setText(title);
    }

    public void setDialogMessage(String message){
        dialog_message.setText(message);
    }

    /**
     * Takes a View visibility constant such as View.GONE. With the button hidden, only dismiss()
     * can close the dialog, because cancelling is disabled.
     */
    public void togglePositiveButtonVisibility(int visibility){
        positive_button.setVisibility(visibility);
    }

    public void dismiss(){
        dialog.dismiss();
    }
}
