/*
 * Shows the update-done layout, then passes this activity to QRphoApplication.reboot straight
 * away, inside onCreate.
 */
package obmebex.qrattendancemonitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AutoUpdateDoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_update_done);

        QRphoApplication.reboot(this);
    }
}
