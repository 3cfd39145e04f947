/*
 * Shows a full-screen custom toast confirming an attendance log, with time, AM/PM marker, date,
 * staff ID, name, mode and an optional photo. notifyApp inflates the layout once per instance and
 * keeps its views, so repeated showMessage calls on one instance reuse and overwrite the same
 * view. The overloads differ in how the photo is supplied (file path, raw bytes or Bitmap) and in
 * how the ID is labelled.
 */
package obmebex.qrattendancemonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class LogToast {
    /**
     * Static formatters shared by all instances: 14:05 renders as "2:05" in time_text with the
     * AM/PM marker from "a" in am_pm_text; SimpleDateFormat is not thread-safe, so these should be
     * used only from the UI thread.
     */
    private static SimpleDateFormat t_fmt = new SimpleDateFormat("h:mm"), d_fmt = new SimpleDateFormat("E, MMM. dd, yyyy"), m_fmt = new SimpleDateFormat("a");

    private View view;
    private Context app_context;
    private TextView time_text, date_text, am_pm_text, staff_id, staff_name, log_mode;
    private ImageView toast_image;

    private LogToast(Activity context) {
        app_context = context;
        view = context.getLayoutInflater().inflate(R.layout.custom_log_toast_view2, context.findViewById(R.id.custom_log_toast_view2));
        staff_id = view.findViewById(R.id.staff_id);
        staff_name = view.findViewById(R.id.staff_name);
        log_mode = view.findViewById(R.id.log_mode);
        toast_image = view.findViewById(R.id.toast_image);
        time_text = view.findViewById(R.id.time_text);
        am_pm_text = view.findViewById(R.id.am_pm_text);
        date_text = view.findViewById(R.id.date_text);
    }

    /**
     * Each call inflates a fresh view, so photo visibility set by an earlier instance does not
     * carry over.
     */
    public static LogToast notifyApp(Activity context) { return new LogToast(context); }

    /**
     * Only the three date and time fields are updated; no toast is created here.
     */
    public void showMessage(String log_mode, String message, Date date_time, int duration) {
        time_text.setText(t_fmt.format(date_time));
        am_pm_text.setText(m_fmt.format(date_time));
        date_text.setText(d_fmt.format(date_time));
    }

    public void showMessage(String mode, EmpData emp, Date date_time, int duration, String image_path, int image_orientation) {
        // With a null path, or a file that cannot be opened, the image view keeps its previous
        // state and the text fields are still filled.
        if(image_path != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(image_path));
                toast_image.setImageBitmap(bitmap);
                toast_image.setVisibility(View.VISIBLE);
                // A negative X scale mirrors the photo horizontally.
                toast_image.setScaleX(-1.0f);
            }
            catch (FileNotFoundException fnf) {
                // Missing image: show the toast without a photo
            }
        }

        time_text.setText(t_fmt.format(date_time));
        am_pm_text.setText(m_fmt.format(date_time));
        date_text.setText(d_fmt.format(date_time));
        // This overload shows the raw ID, while the byte and Bitmap overloads prefix "ID No. ".
        staff_id.setText(emp.getId());
        staff_name.setText(emp.getName());
        log_mode.setText(mode);

        Toast custom_toast = new Toast(app_context);
        custom_toast.setDuration(duration);
        // Gravity.FILL stretches the toast over the whole screen.
        custom_toast.setGravity(Gravity.FILL, 0, 0);
        custom_toast.setView(view);
        custom_toast.show();
    }

    public void showMessage(String mode, EmpData emp, Date date_time, int duration, byte[] image_data, int image_orientation) {
        // image_data must be non-null; bytes that cannot be decoded give a null bitmap, leaving
        // the image view blank but visible.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
        toast_image.setImageBitmap(bitmap);
        toast_image.setVisibility(View.VISIBLE);
        toast_image.setScaleX(-1.0f);
        time_text.setText(t_fmt.format(date_time));
        am_pm_text.setText(m_fmt.format(date_time));
        date_text.setText(d_fmt.format(date_time));
        staff_id.setText("ID No. " + emp.getId());
        staff_name.setText(emp.getName());
        log_mode.setText(mode);

        Toast ct = new Toast(app_context);
        ct.setDuration(duration);
        ct.setGravity(Gravity.FILL, 0, 0);
        ct.setView(view);
        ct.show();
    }

    public void showMessage(String mode, EmpData emp, Date date_time, int duration, Bitmap image) {
        // The caller's Bitmap is shown as is, without decoding or copying.
        toast_image.setImageBitmap(image);
        toast_image.setVisibility(View.VISIBLE);
        toast_image.setScaleX(-1.0f);
        time_text.setText(t_fmt.format(date_time));
        am_pm_text.setText(m_fmt.format(date_time));
        date_text.setText(d_fmt.format(date_time));
        staff_id.setText("ID No. " + emp.getId());
        staff_name.setText(emp.getName());
        log_mode.setText(mode);
    
        Toast ct = new Toast(app_context);
        ct.setDuration(duration);
        ct.setGravity(Gravity.FILL, 0, 0);
        ct.setView(view);
        ct.show();
    }
}
