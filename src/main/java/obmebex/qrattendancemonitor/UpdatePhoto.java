/*
 * Shows the operator's profile details from stored app settings, runs a front camera preview, and
 * on a button press captures a still, writes it to the public Pictures folder and posts it to the
 * server's admin-ajax endpoint. The camera source is built over a QR-only barcode detector whose
 * processor ignores every detection, so the detector only drives the camera. Once the preview
 * surface exists and the detector reports it is operational, the preview starts. savePhoto
 * requests a picture, and onPictureTaken hands the bytes to a background task that shows a modal
 * dialog, re-encodes, saves and uploads, then finishes the activity.
 */
package obmebex.qrattendancemonitor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements the picture callback so that takePicture in savePhoto delivers the captured image
 * bytes straight to onPictureTaken.
 */
public class UpdatePhoto extends AppCompatActivity implements CameraSource.PictureCallback {
    private TextView profile_name, profile_branch, profile_role;
    private ImageView profile_pic;
    /**
     * Modal progress dialog shown by the background save task and hidden when that task completes.
     */
    private AlertDialog dialog;
    private SurfaceView cameraView;
    private BarcodeDetector detector;
    private CameraSource camSource;

    private QRphoDBHelper sql_db;
    /**
     * Filled from the settings map in onCreate and sent URL-encoded with every upload.
     */
    private String uname="", upass="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_photo);

        // Neither back press nor an outside touch closes the dialog, so the user stays on this
        // screen until the save task ends.
        dialog = new AlertDialog.Builder(this).setTitle("Saving").setMessage("Saving, Please wait...").create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        try{
            sql_db = QRphoDBHelper.getInstance(this);
        }catch(Exception exi){

        }
        // The settings map supplies the upload credentials and the three profile texts shown
        // below.
        HashMap<String, String> op_settings = sql_db.loadAppSettings();
        uname = op_settings.get("wp_username");
        upass = op_settings.get("wp_userpass");

        profile_pic = findViewById(R.id.profile_pic);
        profile_name = findViewById(R.id.profile_name);
        profile_name.setText(op_settings.get("op_mode_name"));
        profile_branch = findViewById(R.id.profile_branch);
        profile_branch.setText(op_settings.get("qr_org_name"));
        profile_role = findViewById(R.id.profile_role);
        profile_role.setText(op_settings.get("qr_user_role"));

        // Camera Init
        cameraView = findViewById(R.id.take_photo_preview);
        // CameraSource.Builder needs a detector; it accepts only QR codes here.
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // Both processor methods are empty, so detections are received and discarded.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
            }
        });
        // The 1024x768 preview size and 25 fps are requests; the camera source settles on what the
        // device supports.
        camSource = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setAutoFocusEnabled(true)
                .setRequestedFps(25)
                .setRequestedPreviewSize(1024, 768)
                .build();
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                //gets called when surface is created
                try {
                    // If the detector is not operational, the preview is never started on this
                    // surface.
                    if (detector.isOperational()) {
                        camSource.start(cameraView.getHolder());
                    }
                } catch (IOException | SecurityException e) {
                    Log.e(ScanActivity.class.getName(), e.toString());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                //gets called when format of surface has changed
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                //gets called when surface is destroyed
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera after the superclass has torn the activity down.
        releaseCam();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only stopped, so that surfaceCreated starts it again when the screen comes back.
        camSource.stop();
    }
    /**
     * Called from onDestroy; nulling the field turns a second call into a no-op.
     */
    private void releaseCam(){
        // The null check lets the method run more than once without touching a released source.
        if( camSource != null ) {
            camSource.release();
            camSource = null;
        }
    }

    public void savePhoto(View v){
        // No shutter callback is given; this activity receives the image in onPictureTaken.
        // camSource must still be unreleased here.
        camSource.takePicture(null, this);
    }
    @Override
    public void onPictureTaken(byte[] data) {
        // onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on
        // a worker thread.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    // The file name is fixed, so each capture overwrites the previous "my-pic" in
                    // the public Pictures directory.
                    File output_file = new File( Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getPath(), "my-pic" );

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileOutputStream ostream = new FileOutputStream(output_file);

                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Bitmap out = null;
                    // Samsung devices get a full-size rotated image, while every other brand gets
                    // a 175x175 scaled image with no rotation.
                    if ( Build.BRAND.contains("samsung")) {
                        // The display rotation is mapped to degrees and then reduced by 90.
                        // ROTATION_0 gives -90, ROTATION_90 gives 0 (no turn), and ROTATION_270
                        // gives 180. ROTATION_180 leaves 0, so it also ends at -90.
                        int rotation = 0;
                        switch (getWindowManager().getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0:
                                rotation = 0;
                                break;
                            case Surface.ROTATION_90:
                                rotation = 90;
                                break;
                            case Surface.ROTATION_180:
                                break;
                            case Surface.ROTATION_270:
                                rotation = 270;
                                break;
                        }
                        rotation -= 90;
                        Matrix m = new Matrix();
                        m.postRotate(rotation);
                        // Filtering is on. A -90 or 180 degree matrix keeps every pixel, but -90
                        // swaps width and height.
                        out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                    }else{
                        // The image is scaled to exactly 175x175 whatever its aspect ratio, so
                        // non-square captures are stretched.
                        out = Bitmap.createScaledBitmap(bmp, 175,175,true);
                    }
                    // The same JPEG bytes at quality 100 are written to the file and
                    // Base64-encoded into the request body.
                    out.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    ostream.write(baos.toByteArray());
                    ostream.flush();
                    ostream.close();

                    URL server_url = new URL(QRphoDataSync.SERVER_URL+"wp-admin/admin-ajax.php");
                    HttpsURLConnection connection = (HttpsURLConnection) server_url.openConnection();
                    // The Content-Type matches the form-encoded body written below.
                    connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    OutputStreamWriter writer =
                            new OutputStreamWriter(connection.getOutputStream());
                    // The action field picks the admin-ajax handler on the server; the image
                    // travels inline as URL-encoded Base64 text.
                    writer.write("action=upload_image_profile&image_data="+
                            URLEncoder.encode(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT), "UTF-8")+
                            "&file_name="+output_file.getName()+
                            "&uname="+URLEncoder.encode(uname, "UTF-8")+"&upass="+URLEncoder.encode(upass, "UTF-8"));
                    writer.flush();
                    // Reading the response message sends the request and waits for the status
                    // line. The response body is never read.
                    String msg = connection.getResponseMessage();
                    Log.e("UploadProfilePhoto:", msg);

                }catch(Exception e){
                    // Every failure is only logged, and onPostExecute still runs afterwards.
                    Log.e("SaveTakenPictureTask: ", e.toString());
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(null);
                // The dialog is hidden and the activity closes whether or not the upload reached
                // the server.
                dialog.hide();
                finish();
            }
        }.execute();
    }
}
