/*
 * Screen that inflates the about layout and fills its version field with "Version " plus
 * MainActivity.VERSION.
 */
package obmebex.qrattendancemonitor;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, or findViewById cannot find about_version.
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_version)).setText("Version " + MainActivity.VERSION);
    }
}
