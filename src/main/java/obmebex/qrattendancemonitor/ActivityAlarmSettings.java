/*
 * Edits the three alarm settings, each stored as its own key/value row in qrpho_app_settings, and
 * mirrors them into static fields on QRphoApplication. onCreate fills the form from stored values,
 * using defaults for keys that are not stored yet. saveSettings writes each key, updates the
 * static fields, shows a toast and closes the screen.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

public class ActivityAlarmSettings extends AppCompatActivity {
    private QRphoDBHelper db;
    private EditText alarm_duration;
    private EditText alarm_stop_code;
    private Switch   app_alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);

        Toolbar mToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = QRphoDBHelper.getInstance(this);

        alarm_duration  = findViewById(R.id.alarm_duration);
        alarm_stop_code = findViewById(R.id.alarm_stop_code);
        app_alarm       = findViewById(R.id.app_alarm);

        HashMap<String, String> settings = db.loadAppSettings();
        String alarm_dur_str = settings.get("alarm_duration");
        String alarm_stop_code_str = settings.get("alarm_stop_code");
        String app_alarm_str = settings.get("app_alarm");

        // The defaults apply only when a key has never been saved; a stored empty string is shown
        // as it is.
        alarm_duration.setText(alarm_dur_str == null ? "15" : alarm_dur_str);
        alarm_stop_code.setText(alarm_stop_code_str == null ? "QRPHO123" : alarm_stop_code_str);
        // Any stored value other than "1" leaves the switch off.
        app_alarm.setChecked(app_alarm_str == null || app_alarm_str.equals("1")); // Check Enabled by default!
    }

    public void saveSettings(View v) {
        ContentValues values = new ContentValues();

        values.put("settings_key","app_alarm");
        values.put("settings_value",app_alarm.isChecked());
        db.replaceData("qrpho_app_settings",values);

        // Each setting is a separate row, so a fresh ContentValues is built for every key.
        values = new ContentValues();
        values.put("settings_key","alarm_duration");
        values.put("settings_value",alarm_duration.getText().toString());
        db.replaceData("qrpho_app_settings",values);

        values = new ContentValues();
        values.put("settings_key","alarm_stop_code");
        values.put("settings_value",alarm_stop_code.getText().toString());
        db.replaceData("qrpho_app_settings",values);

        // Updating the statics lets code that reads QRphoApplication see the new values without
        // reloading the table.
        QRphoApplication.ALARM_ENABLED = (app_alarm.isChecked() ? "1" : "0");
        try {
            QRphoApplication.ALARM_DURATION = Integer.parseInt(alarm_duration.getText().toString());
        } catch (NumberFormatException e) {
            // Not a whole number (such as an empty field): the duration in use stays until the
            // next start, which takes the default.
        }
        QRphoApplication.ALARM_STOPCODE = alarm_stop_code.getText().toString();
        CustomToast.notifyApp(this).showMessage("Alarm Settings Saved",Toast.LENGTH_SHORT);
        // Closes the screen only after every write and update above has run.
        finish();
    }
}
