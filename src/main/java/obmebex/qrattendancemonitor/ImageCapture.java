/*
 * Drives the device's first camera for one photo. The constructor opens the camera and starts a
 * preview on the given surface, and capture starts a shot. The JPEG callback saves the file,
 * reports to MainActivity.handler and releases the camera. Since the callback sets camera to null,
 * one instance takes at most one picture.
 */
package obmebex.qrattendancemonitor;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCapture {
    private String image_path;
    private File storage_location;
    private Camera camera;

    public ImageCapture(SurfaceHolder surfaceHolder){
        storage_location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            camera = Camera.open(0);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
        catch (Exception e) {
            // Open or preview failures are posted to MainActivity.handler as what 1, carrying the
            // exception text.
            Message message = Message.obtain();
            message.obj = e.toString();
            message.what = 1;
            MainActivity.handler.sendMessage(message);
        }
    }

    /**
     * takePicture delivers the JPEG through the callback, which then releases the camera. image_path
     * is only assigned inside that callback, and it is null until a callback has completed. Without
     * an open camera nothing is taken.
     */
    public String capture(String staff_name){
        if (camera != null){
            this.camera.takePicture(null, null, null, jpegCallback(staff_name));
        }
        return this.image_path;
    }

    private Camera.PictureCallback jpegCallback(String staff_name) {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The name depends only on staff_name, so Ana gives OCD_IMAGE_Ana.jpg in the
                // public Pictures directory, and a later capture for the same name overwrites it.
                String image_name = "OCD_IMAGE_" + staff_name + ".jpg";
                File imagefile = new File(storage_location.getPath(), image_name);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imagefile);
                    out.write(data);
                    out.flush();
                    out.close();

                    image_path = imagefile.getPath();
                    Message message = Message.obtain();
                    message.obj = "Image Capture Done!";
                    message.what = 0;
                    MainActivity.handler.sendMessage(message);

                } catch (IOException e) {
                    Message message = Message.obtain();
                    message.obj = e.toString();
                    // Write errors use what 0, as success does, so only the text in obj tells the
                    // two apart.
                    message.what = 0;
                    MainActivity.handler.sendMessage(message);
                }
                // The camera is released after success and after IOException alike.
                camera.release();
                ImageCapture.this.camera = null;
            }
        };
    }
}
