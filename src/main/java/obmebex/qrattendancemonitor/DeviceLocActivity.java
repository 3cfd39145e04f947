/*
 * Asks the user for a name for the device's location and returns it to the calling activity as the
 * "device_location" extra with RESULT_OK. proceed takes a View, the signature used for layout
 * click handlers.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceLocActivity  extends AppCompatActivity {

    private EditText device_location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_location);

        device_location = findViewById(R.id.device_location);
    }

    public void proceed(View view){
        String loc_name = device_location.getText().toString();

        Intent intent = new Intent();

        // An empty field returns "Office". Whitespace-only text is not empty, so it is returned as
        // typed.
        intent.putExtra("device_location", loc_name.isEmpty() ? "Office" : loc_name);

        setResult(RESULT_OK, intent);

        finish();
    }
}
