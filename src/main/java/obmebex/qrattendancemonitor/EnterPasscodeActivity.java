/*
 * Shows the passcode entry screen by inflating activity_enter_passcode, with no other setup.
 */
package obmebex.qrattendancemonitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EnterPasscodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_passcode);
    }
}
