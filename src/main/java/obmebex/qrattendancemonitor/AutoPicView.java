/*
 * Shows a live preview from the back camera on a SurfaceView and can save a JPEG capture to the
 * public Pictures folder. The camera is opened in onCreate, the preview starts once the surface
 * exists, and the camera is released in onDestroy. Errors and the capture result are posted as
 * text messages with what=0 to MainActivity.handler instead of being shown here.
 */
package obmebex.qrattendancemonitor;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AutoPicView extends AppCompatActivity {
    private SurfaceView image_from_camera;
    private Camera cam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_pic_view);

        // Custom Action Bar...
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The camera is opened before the surface callback is added, so cam is already set when
        // surfaceCreated uses it.
        cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

        image_from_camera = findViewById(R.id.image_from_camera);

        try{
            // The preview can only be attached after the surface is created, which is why this
            // runs in the callback and not as a direct call here.
            image_from_camera.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try{
                        cam.setPreviewDisplay(holder);
                        cam.startPreview();
                    } catch (IOException e) {
                        Message m = Message.obtain();
                        m.obj = e.toString();
                        m.what = 0;

                        MainActivity.handler.sendMessage(m);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
        }
        catch (Exception e){
            Message m = Message.obtain();
            m.obj = e.toString();
            m.what = 0;

            MainActivity.handler.sendMessage(m);
        }
    }

    /**
     * It is public and takes a View so it can be wired as a click handler. It re-attaches the
     * preview to the same holder and restarts it.
     */
    public void takeImageFromCamera(View view){
        try {
            cam.setPreviewDisplay(image_from_camera.getHolder());
            cam.startPreview();
        } catch (IOException e) {
            Message m = Message.obtain();
            m.obj = e.toString();
            m.what = 0;

            MainActivity.handler.sendMessage(m);
        }
    }

    /**
     * Builds a callback that writes the JPEG bytes to OCD_IMAGE_<staff_name>.jpg in the public
     * Pictures directory, replacing any file of that name. It then reports either success or the
     * IOException text.
     */
    private Camera.PictureCallback jpegCallback(final String staff_name){
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                        "OCD_IMAGE_" + staff_name + ".jpg");

                try {
                    FileOutputStream out = new FileOutputStream(image);
                    out.write(data);
                    out.flush();
                    out.close();

                    Message m = Message.obtain();
                    m.obj = "Image Capture Done!";
                    m.what = 0;

                    MainActivity.handler.sendMessage(m);
                } catch (IOException e) {
                    Message m = Message.obtain();
                    m.obj = e.toString();
                    m.what = 0;

                    MainActivity.handler.sendMessage(m);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera in onDestroy frees it for other apps once this screen closes.
        if(this.cam != null){
            this.cam.release();
        }
    }
}
