/*
 * Shows a brief confirmation screen for one attendance log, filled entirely from intent extras.
 * The extras are a photo as encoded image bytes, preformatted time, AM/PM and date strings, the
 * staff ID and name, and the log mode. The screen closes itself 1.5 seconds after it is created.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;

public class ContactlessToastActivity extends AppCompatActivity {

    /**
     * The formatter patterns split a timestamp into an hour-and-minute time such as "9:05", a
     * weekday-month-day-year date, and the AM/PM marker from the "a" pattern. They are static, so
     * every instance shares them.
     */
    private static SimpleDateFormat t_fmt = new SimpleDateFormat("h:mm");
    private static SimpleDateFormat d_fmt = new SimpleDateFormat("E, MMM. dd, yyyy");
    private static SimpleDateFormat m_fmt = new SimpleDateFormat("a");

    private TextView staff_id;

    private TextView staff_name;

    private TextView log_mode;

    private ImageView toast_image;

    private TextView time_text;

    private TextView am_pm_text;

    private TextView date_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_log_toast_view2);

        staff_id = findViewById(R.id.staff_id);
        staff_name = findViewById(R.id.staff_name);
        log_mode = findViewById(R.id.log_mode);
        toast_image = findViewById(R.id.toast_image);
        time_text = findViewById(R.id.time_text);
        am_pm_text = findViewById(R.id.am_pm_text);
        date_text = findViewById(R.id.date_text);

        Intent intent = getIntent();
        // Each extra is read with no default, so the caller must supply all seven keys. image_data
        // must be non-null because its length is read below.
        byte[] image_data = intent.getExtras().getByteArray("image_data");
        String date_time_t = intent.getExtras().getString("date_time_t");
        String date_time_m = intent.getExtras().getString("date_time_m");
        String date_time_d = intent.getExtras().getString("date_time_d");
        String emp_id = intent.getExtras().getString("emp_id");
        String emp_name = intent.getExtras().getString("emp_name");
        String mode = intent.getExtras().getString("mode");


        // The whole byte array is decoded. A scale of -1 on X mirrors the photo horizontally, so
        // it looks like a mirror view of the person.
        toast_image.setImageBitmap(BitmapFactory.decodeByteArray(image_data, 0, image_data.length));
        toast_image.setVisibility(View.VISIBLE);
        toast_image.setScaleX(-1);
        time_text.setText(date_time_t);
        am_pm_text.setText(date_time_m);
        date_text.setText(date_time_d);
        // The raw employee id is shown with the "ID No. " prefix, for example "ID No. 42".
        staff_id.setText("ID No. " + emp_id);
        staff_name.setText(emp_name);
        log_mode.setText(mode);

        // The Handler is created in onCreate, so it posts to the main thread. After 1500 ms it
        // calls finish(), which closes the screen without any user action.
        new Handler().postDelayed(() -> finish(), 1500);

    }
}
