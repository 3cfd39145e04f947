/*
 * Shows the operator's profile and a CameraX front camera preview, then captures, uploads and
 * locally stores a profile photo under a per-user file name. onCreate loads settings, derives that
 * file name, reads the currently stored photo into memory and binds preview and capture to the
 * activity lifecycle once the camera provider is ready. savePhoto shows a dialog and starts a
 * capture whose CapCall callback re-encodes the image, uploads it and reads a JSON status and
 * message. It writes the file only when the status is "1". CapCall reports through the BeforeAfter
 * interface, whose afterAction in savePhoto either confirms the update or asks whether to keep the
 * new image in the app only.
 */
package obmebex.qrattendancemonitor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class UpdatePhoto2 extends AppCompatActivity{
    public static final String TAG = "UpdatePhoto2";
    private TextView profile_name, profile_branch, profile_role;
    private ImageView profile_pic;
    /**
     * Holds the previously stored photo, used by the "No" choice in savePhoto to rewrite the file.
     * It stays null if the file was missing or unreadable.
     */
    private Bitmap orig_mypic;
    private AlertDialog dialog;
    /**
     * File stem shared by the load in onCreate and the write in CapCall, so both use the same
     * "<stem>-pic" file in the app data directory.
     */
    private String sanitized_nmid;
    private String uname = "", upass = "";
    private Button qr_btn_save;

    private QRphoDBHelper sql_db;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ImageCapture imageCapture;
    private Camera camera;
    private PreviewView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_photo2);

        dialog = new AlertDialog.Builder(this).setTitle("Saving").setMessage("Saving, Please wait...").create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

        try{
            sql_db = QRphoDBHelper.getInstance(this);
        }catch(Exception exi){

        }
        HashMap<String, String> op_settings = sql_db.loadAppSettings();
        String qr_user_code = op_settings.get("op_mode_id");
        String qr_user_name = op_settings.get("op_mode_name");
        // Name and code are joined before processing, so the stem depends on both settings values.
        sanitized_nmid = QRUtils.qrpho_strrem_nonalphanum(qr_user_name+qr_user_code);

        File photo_path = new File(QRphoDataSync.APP_DATA_DIR.getPath(), sanitized_nmid+"-pic");
        // A missing or unreadable photo file is swallowed here and leaves orig_mypic null.
        try {
            FileInputStream fi = new FileInputStream(photo_path);
            orig_mypic = BitmapFactory.decodeStream(fi);
        }catch(Exception exi){

        }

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
        previewView = findViewById(R.id.take_photo_preview);
        cameraProviderFuture =  ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor once the provider is ready; imageCapture stays
        // null until then.
        cameraProviderFuture.addListener(() -> {
            try{
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();

                // The capture's target rotation is taken once, from the display rotation at bind
                // time.
                imageCapture = new ImageCapture.Builder()
                        .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                        .build();
                // Binding to this activity makes the camera open and close with its lifecycle
                // states.
                camera = cameraProvider
                        .bindToLifecycle(this, cameraSelector, imageCapture, preview);
            }catch(ExecutionException | InterruptedException exi){
                Log.e(TAG, "StartCamera: "+exi.toString());
            }
        }, ContextCompat.getMainExecutor(UpdatePhoto2.this));

        File pictures_dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // This check only drives the warning dialog and the save button; the photo itself is
        // written to the app data directory.
        if( !pictures_dir.exists() ){
            AlertDialog d= new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Unable to find public directory 'PICTURES'. Pictures will be saved in App Storage instead.")
                    .create();
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
            d.show();
        }
        qr_btn_save = findViewById(R.id.qr_btn_save);

        // Capturing is possible only while the public Pictures directory exists.
        qr_btn_save.setEnabled(pictures_dir.exists());

    }
    public void savePhoto(View v){
        // The dialog is dismissed later by afterAction or by CapCall.onError, both off this call
        // path.
        dialog.show();

        BeforeAfter back_action = new BeforeAfter() {
            @Override
            public void beforeAction() {

            }

            @Override
            public void afterAction(boolean delivered, File destination_file, byte[] image, String message) {

                dialog.dismiss();
                // A non-null image means the server did not confirm with status "1" (or the upload
                // failed), so the new bytes were not written by CapCall; message carries the
                // reason.
                if( image != null ){
                    // afterAction runs on the capture executor's thread, so the dialog is built on
                    // the main looper.
                    new Handler(getMainLooper()).post(()->{
                        AlertDialog d_save = new AlertDialog.Builder(UpdatePhoto2.this)
                                .setMessage(message+"\r\n\r\n Save the image on the App only?")
                                .setTitle("Save")
                                .setPositiveButton("Yes", (dialog1, which1) -> {
                                    try{
                                        FileOutputStream ostream = new FileOutputStream(destination_file);
                                        ostream.write(image);
                                        ostream.flush();
                                        ostream.close();
                                        finish();
                                    }catch(Exception exi1){
                                        Log.e(TAG, "SavePhoto to App: "+exi1.toString());
                                        ErrorLogger.getInstance(UpdatePhoto2.this);
                                        ErrorLogger.writeToErrorLog("SavePhoto to App: "+exi1.toString());
                                    }
                                })
                                .setNegativeButton("No", (dialog2, which2) -> {
                                    try{
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        FileOutputStream ostream = new FileOutputStream(destination_file);
                                        orig_mypic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        ostream.write(baos.toByteArray());
                                        ostream.flush();
                                        ostream.close();
                                    }catch(Exception exi1){
                                        Log.e(TAG, "SavePhoto to App: "+exi1.toString());
                                        ErrorLogger.getInstance(UpdatePhoto2.this);
                                        ErrorLogger.writeToErrorLog("SavePhoto to App: "+exi1.toString());
                                    }
                                    finish();
                                })
                                .create();
                        d_save.getWindow().setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.dialog_background));
                        d_save.show();
                    });
                }else{
                    // A null image means status "1" was received and CapCall already stored the
                    // photo.
                    new Handler(getMainLooper()).post(()->{
                        AlertDialog d_save = new AlertDialog.Builder(UpdatePhoto2.this)
                                .setMessage("Photo Updated!")
                                .setTitle("Save")
                                .setPositiveButton("OK", (dialog1, which1) -> {
                                    finish();
                                })
                                .create();
                        d_save.getWindow().setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.dialog_background));
                        d_save.show();
                    });
                }
            }
        };
        // Each press creates a new single-thread executor, and CapCall's callbacks run on it
        // rather than the UI thread.
        imageCapture.takePicture(Executors.newSingleThreadExecutor(),
                new CapCall(back_action));
    }
    public interface BeforeAfter{
        public void beforeAction();
        /**
         * delivered, the target file, the unsaved image bytes (or null once stored) and a status
         * message are passed back after every successful capture.
         */
        public void afterAction(boolean delivered, File destination_file, byte[] image, String message);
    }
    /**
     * Turns one captured frame into a stored and uploaded profile photo and reports the outcome to
     * its BeforeAfter listener.
     */
    private class CapCall extends ImageCapture.OnImageCapturedCallback{
        private BeforeAfter listener;

        public CapCall(BeforeAfter listener) {
            this.listener = listener;
            // beforeAction fires in the constructor, before takePicture is even called.
            this.listener.beforeAction();
        }

        @Override
        public void onCaptureSuccess(ImageProxy image) {
            // Set true after a completed exchange and also after I/O failures; afterAction in this
            // activity does not read it.
            boolean result=false;
            File output_file = new File( QRphoDataSync.APP_DATA_DIR.getPath(),
                    sanitized_nmid+"-pic");
            String status="",message="";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // Opening the stream creates or truncates the per-user file at once, before the
                // upload, so the old photo is gone from disk unless later rewritten.
                FileOutputStream ostream = new FileOutputStream(output_file);

                Bitmap mypic = QRScan.imageProxyToBitmap(image);
                Bitmap out = null;

                // Same brand check and rotation as in UpdatePhoto: for example, display ROTATION_0
                // gives -90 and ROTATION_270 gives 180 degrees; non-Samsung images become 175x175.
                if ( Build.BRAND.contains("samsung")) {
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
                    out = Bitmap.createBitmap(mypic, 0, 0, mypic.getWidth(), mypic.getHeight(), m, true);
                }else{
                    out = Bitmap.createScaledBitmap(mypic, 175,175,true);
                }
                out.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                URL server_url = new URL(QRphoDataSync.SERVER_URL+"wp-admin/admin-ajax.php");
                HttpsURLConnection connection = (HttpsURLConnection) server_url.openConnection();
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStreamWriter writer =
                        new OutputStreamWriter(connection.getOutputStream());
                writer.write("action=upload_image_profile&image_data="+
                        URLEncoder.encode(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT), "UTF-8")+
                        "&file_name="+output_file.getName()+
                        "&uname="+URLEncoder.encode(uname, "UTF-8")+"&upass="+URLEncoder.encode(upass, "UTF-8"));
                writer.flush();
                // This sends the request and waits for the status line; the response body is read
                // below.
                connection.getResponseMessage();

                // The body must be a JSON object; only its "status" and "message" string fields
                // are captured.
                InputStreamReader ir = new InputStreamReader(connection.getInputStream());
                JsonReader json = new JsonReader(ir);
                json.beginObject();
                while(json.hasNext()){
                    String top_label = json.nextName();
                    if( top_label.equals("status")){
                        status = json.nextString();
                    }else if( top_label.equals("message")){
                        message = json.nextString();
                    }
                }
                json.endObject();
                Log.e("UploadProfilePhoto:", "Status: "+status+" || Message: "+message);

                // Saved on the server: store it locally and report no pending image
                if( status.equals("1") ){
                    // Only a "1" status writes the bytes. Nulling baos makes the finally block
                    // pass a null image, which selects the "Photo Updated!" branch.
                    ostream.write(baos.toByteArray());
                    ostream.flush();
                    ostream.close();
                    baos = null;
                }
                result = true;

            }catch(UnknownHostException e){
                result=true;
                message = "Could not connect to server.";
            }catch(IOException exi){
                result=true;
                message = exi.toString();
                ErrorLogger.getInstance(UpdatePhoto2.this);
                ErrorLogger.writeToErrorLog("Update Photo: "+exi.toString());
            }catch(Throwable t){
                // Any other failure, too, leaves the image with afterAction, which offers the local
                // save with this message. The throwable is rethrown after the finally block has run.
                message = t.toString();
                throw t;
            }finally{
                // Closing the ImageProxy returns its buffer to CameraX. afterAction then runs
                // whatever the outcome, receiving the encoded bytes unless they were stored.
                image.close();
                listener.afterAction(result, output_file, baos!=null?baos.toByteArray():null,
                        message);
                baos=null;
            }

        }

        @Override
        public void onError(ImageCaptureException exception) {
            // Nothing was captured: the saving dialog closes and the error is shown.
            dialog.dismiss();
            new Handler(getMainLooper()).post(() ->
                    CustomToast.notifyApp(UpdatePhoto2.this).showMessage(exception.toString(), Toast.LENGTH_LONG));
        }
    }
}
