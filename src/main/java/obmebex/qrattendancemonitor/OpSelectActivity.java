/*
 * Lets the user pick an operating mode from a radio group and returns it to the calling activity.
 * Checking any of the three radio buttons puts that mode's text into a shared confirmation dialog
 * and shows it. The dialog's positive action returns the checked button's tag as the "mode" extra
 * with RESULT_OK and finishes. The negative action only closes the dialog and leaves the selection
 * checked.
 */
package obmebex.qrattendancemonitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class OpSelectActivity extends AppCompatActivity {

    /**
     * One dialog is built once and reused for all three modes; only txt_message1 changes between
     * them.
     */
    private AlertDialog dialog;
    private Button login;
    private RadioButton user, kiosk, access;
    private TextView txt_message1;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_select);

        View v = getLayoutInflater().inflate(R.layout.activity_op_sel_popup, null);

        dialog = new AlertDialog.Builder(this).setView(v).create();
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.opmode_select_popup_bg));

        txt_message1 = v.findViewById(R.id.txt_message1);

        user = findViewById(R.id.user);
        user.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener fires only when the checked state changes, so tapping a button that
                // is already checked does not reopen the dialog.
                if(isChecked) {
                    txt_message1.setText(R.string.op_mode_user);
                    dialog.show();
                }
            }
        });

        kiosk = findViewById(R.id.kiosk);
        kiosk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    txt_message1.setText(R.string.op_mode_kiosk);
                    dialog.show();
                }
            }
        });

        access = findViewById(R.id.access);
        access.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    txt_message1.setText(R.string.op_mode_access);
                    dialog.show();
                }
            }
        });

        login = findViewById(R.id.login);

        @SuppressLint("HandlerLeak") Handler mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    /**
     * Takes a View argument so it can act as a click handler; it does nothing beyond closing the
     * dialog when no radio button is checked (id -1).
     */
    public void positiveAction(View v) {
        dialog.dismiss();
        int id = ((RadioGroup)findViewById(R.id.mode)).getCheckedRadioButtonId();
        if(id > -1) {
            Intent intent = new Intent();
            // The tag is turned into a string by concatenation, so a button without a tag returns
            // the text "null".
            intent.putExtra("mode", ""+findViewById(id).getTag());
            setResult(RESULT_OK, intent);
            Log.e("Radio: ", ""+id);
            finish();
        }
    }

    /**
     * Closing the dialog leaves the radio selection as it was, so the user must check a different
     * mode to see the dialog again.
     */
    public void negativeAction(View v) {
        dialog.dismiss();
    }
}
