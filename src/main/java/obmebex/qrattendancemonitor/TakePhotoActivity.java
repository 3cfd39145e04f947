/*
 * Shows a front-camera preview that greets the employee passed in, takes one photo and returns it
 * to the caller. onCreate reads the employee and log mode from the intent, builds a face detector
 * and a camera source over it, and starts the camera 500 ms after the preview surface exists. A
 * button press disables the button and asks the camera for a picture. onPictureTaken saves a
 * shrunken JPEG to the public Pictures folder, sets RESULT_OK and finishes. The camera is released
 * either after a successful save or in onDestroy, whichever comes first.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TakePhotoActivity extends AppCompatActivity implements CameraSource.PictureCallback {

    private FaceDetector detector;
    private EmpData employee;
    private CameraSource camSource;
    private TextView greetings_view_txt_1, greetings_view_txt_nm, greetings_view_txt_id;
    private FrameLayout take_photo_layout;
    private SurfaceView take_photo_preview;
    private Button take_photo_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);

        Intent i = getIntent();
        // A parcelable EmpData extra named employee is required; the name and ID shown below, and
        // later the photo file name, are read from it.
        employee = i.getParcelableExtra("employee");

        boolean log_mode = i.getBooleanExtra("log_mode", false);

        String greetings = "";

        // If the greeting cannot be worked out, the ParseException is dropped and the greeting
        // line stays empty.
        try{
            greetings = MainActivity.getGreeting(log_mode);
        }
        catch (ParseException e){}

        detector = new FaceDetector.Builder(this)
                .build();

        // The camera feeds its frames to the detector; the preview size and frame rate are only
        // requests, which the camera source may adjust to what the device supports.
        camSource = new CameraSource
                .Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1024, 768)
                .setRequestedFps(25.0f)
                .build();


        greetings_view_txt_1 = findViewById(R.id.greetings_view_txt_1);
        greetings_view_txt_1.setText(greetings);

        greetings_view_txt_nm = findViewById(R.id.greetings_view_emp_nm);
        greetings_view_txt_nm.setText(employee.getName());

        greetings_view_txt_id = findViewById(R.id.greetings_view_emp_id);
        greetings_view_txt_id.setText("ID No. " + employee.getId());

        take_photo_layout = findViewById(R.id.take_photo_frame);

        take_photo_preview = findViewById(R.id.take_photo_preview);
        take_photo_preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                // The start is delayed by half a second and only happens if the detector is
                // operational; otherwise the preview stays blank with no message.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (detector.isOperational()) {
                                camSource.start(take_photo_preview.getHolder());
                            }
                        }
                        catch (IOException | SecurityException e){
                            // A missing camera permission surfaces here as a SecurityException,
                            // which is logged and shown as a long toast.
                            Log.e(TakePhotoActivity.class.getName(), e.toString());
                            CustomToast.notifyApp(TakePhotoActivity.this).showMessage(e.toString(), Toast.LENGTH_LONG);
                        }
                    }
                }, 500);
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}



            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stopped, so that surfaceCreated starts it again when the screen comes back;
                // onDestroy releases it, or a saved picture already has.
                if (camSource != null) camSource.stop();
            }
        });

        take_photo_button = findViewById(R.id.take_photo_button);
        take_photo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first, so a second tap cannot request another picture while this one is
                // being taken.
                take_photo_button.setEnabled(false);
                camSource.takePicture(null, TakePhotoActivity.this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        take_photo_preview.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCam();
    }

    private void releaseCam(){
        // The field is set to null after release, so later calls here and the null check in
        // surfaceDestroyed skip the released camera.
        if(camSource != null){
            camSource.release();
            camSource = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data) {

        // Spaces in the name become underscores, so a name such as "A B" gives QRpho_IMG_A_B_
        // followed by the timestamp pattern and .jpg.
        String fname = employee.getName().replace(" ","_");

        String time_suffix = "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(TimeKeeper.getTime());
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                                "QRpho_IMG_" + fname + time_suffix + ".jpg");

        image.setLastModified(TimeKeeper.getTime().getTime());
        FileOutputStream out = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new FileOutputStream(image);

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The saved copy is scaled to 360 by 203 pixels and compressed at JPEG quality 70; the
            // full-size bytes go back to the caller unchanged.
            Bitmap scaled_bitmap = Bitmap.createScaledBitmap( bitmap, 360, 203, true);

            scaled_bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            out.write(baos.toByteArray());
            out.flush();
            out.close();

            // The caller receives the employee, the saved file's path and the original picture
            // bytes under image_data.
            Bundle b = new Bundle();
            b.putParcelable("employee", employee);
            b.putString("image_path", image.getPath());
            b.putByteArray("image_data", data);

            Intent intent = new Intent();
            intent.putExtra("image_data", data);
            intent.putExtras(b);

            setResult(RESULT_OK, intent);

            // The camera is released right after finish, so a later onDestroy finds the field null
            // and does nothing more.
            finish();
            releaseCam();
        }
        catch (Exception e) {
            // The camera is kept, so that the screen can still come back after a failed save.
            CustomToast.notifyApp(this).showMessage("An Error occurred, check Error Log for info...", Toast.LENGTH_SHORT);
        }
    }

}
