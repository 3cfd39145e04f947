/*
 * Runs one attendance step around the front camera: a QR-only detector reads a staff ID, the ID is
 * checked against the database, and an accepted employee gets a photo view. Its button captures a
 * picture, saves it as a 175x175 JPEG under public Pictures and returns it with the employee to
 * the caller. The boolean log_mode extra picks login (true) or logout (false). Work from the
 * detector thread reaches the screen through a main-looper Handler, which shows toasts, asks for
 * confirmation when a login follows a login or a logout follows a logout, or opens the photo view.
 * In user mode the employee comes from saved settings, and the photo step is requested straight
 * from onCreate.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Passed as the PictureCallback to takePicture, so onPictureTaken receives each captured image.
 */
public class SampleScan2 extends AppCompatActivity implements CameraSource.PictureCallback{

    private SurfaceView cameraView;
    private CameraSource camSource;
    private BarcodeDetector detector;
    private Handler handler;
    /**
     * These codes travel in Message.arg1. TAKE_PHOTO keeps Java's default 0, so a message whose
     * arg1 is never set, such as one from sendEmptyMessage, selects the photo branch.
     */
    private int TAKE_PHOTO,UNREGISTERED = 123123,NOTALLOWEDUSERMODE = 321321;
    private EmpData employee;
    private QRphoDBHelper sql_db;

    private TextView scan_text;
    private FrameLayout frame;
    private FrameLayout.LayoutParams params;

    private LinearLayout greetings_view;
    private TextView greetings_view_txt_1,greetings_view_txt_nm,greetings_view_txt_id;

    private Button take_photo;
    private Animation bounce_animation;

    /**
     * True asks for a login and false for a logout. last_log uses 0 for login and 1 for logout, as
     * the dialog wording maps them, and last_log_str is the text shown after that word.
     */
    private boolean log_mode;
    private int last_log;
    private String last_log_str;
    private AlertDialog dialog;
    private TextView txt_message1,txt_message2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_scan2);

        View dialog_view = getLayoutInflater().inflate(R.layout.activity_log_confirm_dialog,null);
        txt_message1 = dialog_view.findViewById(R.id.txt_message1);
        txt_message2 = dialog_view.findViewById(R.id.txt_message2);
        dialog = new AlertDialog.Builder(this)
                .setView(dialog_view)
                .create();
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

        // A missing extra counts as false, that is, a logout.
        log_mode = getIntent().getBooleanExtra("log_mode",false);
        sql_db = QRphoDBHelper.getInstance(this);
        cameraView = findViewById(R.id.take_photo_preview);

        // The starting preview size comes from dimension resources. proceedTakePhoto later
        // replaces params with a computed square.
        float w_res = getResources().getDimensionPixelSize(R.dimen.take_photo_cam_width);
        float h_res = getResources().getDimensionPixelSize(R.dimen.take_photo_cam_height);
        params = new FrameLayout.LayoutParams(Math.round(w_res),Math.round(h_res));

        // The handler is tied to the main looper, so handleMessage can change views even when a
        // message was sent from the detector's thread. One CustomToast serves every message, and
        // the isShowing checks stop detections that arrive frame after frame from stacking toasts.
        handler = new Handler(getMainLooper()){
            CustomToast my_toast = CustomToast.notifyApp(SampleScan2.this);

            @SuppressWarnings("ConstantConditions")
            @Override
            public void handleMessage(Message msg) {
                if(msg.arg1 == UNREGISTERED){
                    if(!my_toast.isShowing()){
                        my_toast.showMessage(msg.obj+"",Toast.LENGTH_LONG);
                    }
                }
                else if(msg.arg1 == NOTALLOWEDUSERMODE){
                    if(!my_toast.isShowing()){
                        my_toast.showMessage(msg.obj+"",Toast.LENGTH_LONG);
                    }
                }
                else if(msg.arg1 == TAKE_PHOTO){
                    // a login after a login, or a logout after a logout, needs confirmation
                    boolean consecutive_log =(log_mode && last_log == 0) ||
                            (!log_mode && last_log == 1);
                    // For example, log_mode true with last_log 0 is a login after a login, so the
                    // dialog reads "You have a previous login - " plus last_log_str, and the photo
                    // step waits for positiveAction. Any other pair goes straight to
                    // proceedTakePhoto.
                    if(consecutive_log)
                    {
                        if(!dialog.isShowing()){
                            String word = (last_log==0)?"login":"logout";
                            SpannableStringBuilder txt_msg1 = new SpannableStringBuilder("You have a previous ");
                            // append returns the same builder, so right after it length() ends at
                            // the new word. The range from length()-word.length() to length() then
                            // covers just that word, made bold here and red below.
                            txt_msg1.append(word).setSpan(new StyleSpan(Typeface.BOLD),
                                    txt_msg1.length()-word.length(),
                                    txt_msg1.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txt_msg1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qrpho_red)),
                                    txt_msg1.length()-word.length(),
                                    txt_msg1.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The same range method marks last_log_str, appended after " - ", as
                            // bold and red.
                            txt_msg1.append(" - ").append(last_log_str).setSpan(new StyleSpan(Typeface.BOLD),
                                    txt_msg1.length()-last_log_str.length(),
                                    txt_msg1.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txt_msg1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qrpho_red)),
                                    txt_msg1.length()-last_log_str.length(),
                                    txt_msg1.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            txt_message1.setText(txt_msg1);
                            dialog.show();
                        }
                    }
                    else
                    {
                        proceedTakePhoto();
                    }

                }
            }

        };

        detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // receiveDetections runs off the main thread for each processed frame, and only the first
        // barcode in a frame is used.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                try{
                    SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if(barcodes.size() > 0)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("barcode",barcodes.valueAt(0));
                        // The result is set before the code is checked. If the activity closes
                        // without a photo, the caller gets RESULT_OK with the barcode unless a
                        // later setResult replaces it, as onPictureTaken, negativeAction and the
                        // back handler do.
                        setResult(RESULT_OK,intent);
                        checkQRCode(barcodes.valueAt(0));
                        barcodes.clear();
                    }
                }catch(Exception e)
                {
                    Log.e(ScanActivity.class.getName(),e.toString());
                }
            }
        });

        // The 25 fps rate and the 1024x768 preview are requests to CameraSource, not guaranteed
        // sizes.
        camSource = new CameraSource.Builder(this,detector)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setAutoFocusEnabled(true)
                .setRequestedFps(25.0f)
                .setRequestedPreviewSize(1024, 768)
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try{
                    // The camera starts only when the detector reports itself operational. A
                    // SecurityException, such as one from a missing camera permission, is only
                    // logged and the preview stays empty.
                    if(detector.isOperational())
                    {
                        camSource.start(cameraView.getHolder());
                    }
                }catch(IOException |SecurityException e)
                {
                    Log.e(ScanActivity.class.getName(),e.toString());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                boolean isLandscape = MainActivity.isLandscape(getApplicationContext());
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int calculated_w = (isLandscape)?metrics.heightPixels:metrics.widthPixels;
                float scale = (isLandscape)?0.5f:0.45f;
                // Both sides come from the same length, so the box is square. A portrait width of
                // 1080 gives 1080 - 1080*0.45 = 594 px, and a landscape height of 720 gives 720 -
                // 360 = 360 px.
                float w_res = calculated_w-(calculated_w*scale);
                float h_res = calculated_w-(calculated_w*scale);
                params = new FrameLayout.LayoutParams(Math.round(w_res),Math.round(h_res));

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        frame = findViewById(R.id.take_photo_frame);

        take_photo = findViewById(R.id.take_photo_button);
        take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second takePicture while one is in progress, and
                // onPictureTaken re-enables it whatever the outcome.
                take_photo.setEnabled(false);
                take_photo.setText("Please wait...");
                camSource.takePicture(null,SampleScan2.this);
            }
        });

        scan_text = findViewById(R.id.scan_text);

        greetings_view = findViewById(R.id.greetings_view);
        greetings_view_txt_1 = findViewById(R.id.greetings_view_txt_1);
        greetings_view_txt_nm = findViewById(R.id.greetings_view_emp_nm);
        greetings_view_txt_id = findViewById(R.id.greetings_view_emp_id);

        //check mode....
        if( MainActivity.OP_MODE != null && MainActivity.OP_MODE.equals("user_mode")){
            HashMap<String,String> user_mode_settings = sql_db.loadAppSettings();
            // In user mode the employee is built from the op_mode_id and op_mode_name settings,
            // with the remaining text fields empty.
            this.employee = new EmpData("0",user_mode_settings.get("op_mode_id"),user_mode_settings.get("op_mode_name"),"","","","","","",1);

            // This log info supplies whether the employee may log in user mode, plus the last log
            // mode and its text for the consecutive-log check.
            QRphoDBHelper.EmpLogInfo inf = sql_db.getLogInfoByEmp(employee);
            if(!inf.isAllowed()){
                Message msg = Message.obtain();
                msg.obj = employee.getName().toUpperCase()+" not allowed to Login/Logout in User Mode!";
                msg.arg1 = NOTALLOWEDUSERMODE;
                handler.sendMessage(msg);
                setResult(RESULT_CANCELED);
                finish();
            }
            this.last_log = inf.getLogMode();
            this.last_log_str = inf.getLastLog();

            String greetings = "";
            try {
                // On ParseException the greeting line is left empty.
                greetings = MainActivity.getGreeting(log_mode);
            }catch(ParseException e)
            {

            }
            greetings_view_txt_1.setText(greetings);
            greetings_view_txt_nm.setText(employee.getName());
            greetings_view_txt_id.setText("ID No. "+employee.getId());

            // sendEmptyMessage sets what but not arg1, so arg1 stays 0 and matches the TAKE_PHOTO
            // branch. The photo view or the confirmation dialog then appears after onCreate has
            // returned, since the message is queued on the same main thread.
            handler.sendEmptyMessage(TAKE_PHOTO);

        }



        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Confirms a consecutive log: it closes the dialog and moves on to the photo step.
     */
    public void positiveAction(View v)
    {
        dialog.dismiss();
        proceedTakePhoto();
    }

    /**
     * Declining leaves without a photo, and the caller sees RESULT_CANCELED.
     */
    public void negativeAction(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed passes the press to the OnBackPressedDispatcher, where the callback
        // added in onCreate already sets RESULT_CANCELED and finishes.
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Switches the screen from scanning to the photo step. The preview becomes the same square as
     * surfaceChanged computes, the scan hint is hidden, and the capture button and greeting are
     * shown, with the login background when log_mode is true. It changes views, so it has to run
     * on the main thread, as it does from the handler and from positiveAction.
     */
    private void proceedTakePhoto()
    {
        try{
            boolean isLandscape = MainActivity.isLandscape(getApplicationContext());
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int calculated_w = (isLandscape)?metrics.heightPixels:metrics.widthPixels;
            float scale = (isLandscape)?0.5f:0.45f;
            float w_res = calculated_w-(calculated_w*scale);
            float h_res = calculated_w-(calculated_w*scale);
            params = new FrameLayout.LayoutParams(Math.round(w_res),Math.round(h_res));

            cameraView.setLayoutParams(params);
            scan_text.setVisibility(View.GONE);
            if(log_mode){
                take_photo.setBackground(getResources().getDrawable(R.drawable.custom_login_button));
            }

            take_photo.setVisibility(View.VISIBLE);

            greetings_view_txt_nm.setVisibility(View.VISIBLE);
            greetings_view_txt_id.setVisibility(View.VISIBLE);
            greetings_view.setVisibility(View.VISIBLE);
        }catch(SecurityException se)
        {

        }
    }

    /**
     * Runs on the detector thread for every frame that holds a code. The staff ID is the first
     * line of the QR text, lower-cased and trimmed, so " AB12 \nName" gives "ab12". The checks run
     * in order (unknown ID, not allowed on this device, active absence note), and each failure
     * posts a message and returns while scanning keeps running.
     */
    private void checkQRCode(Barcode qr){
        String staff_id = qr.displayValue.split("\n")[0].toLowerCase().trim();

        QRphoDBHelper.EmpLogInfo inf = sql_db.getEmpLogInfo(staff_id);
        // These fields are overwritten before the null check, so a rejected scan also replaces the
        // previous employee and last log.
        this.employee = inf.getEmp();
        this.last_log = inf.getLogMode();
        this.last_log_str = inf.getLastLog();

        if(employee == null){
            //user id does not exist in database
            Message msg = Message.obtain();
            // The verb follows log_mode: false gives Logout and true gives Login.
            msg.obj = "Cannot "+((!log_mode)?"Logout":"Login")+" "+staff_id.toUpperCase()+". Not yet registered!";
            msg.arg1 = UNREGISTERED;
            handler.sendMessage(msg);
            return;
        }

        if(!inf.isAllowedUserLog()){
            //user log is not allowed in this device
            Message msg = Message.obtain();
            msg.obj = "User "+staff_id.toUpperCase()+" not Allowed to "+((!log_mode)?"Logout":"Login")+" in this Device!";
            msg.arg1 = UNREGISTERED;
            handler.sendMessage(msg);
            return;
        }

        // Any non-null absence note blocks the log. This message goes to MainActivity.handler as a
        // TOAST_ERROR_NOTIFY, not to this activity's handler.
        if(employee.getAbsenceNote() != null ){
            Message msg = Message.obtain();
            msg.obj = "You have an active absence note, you cannot Log In!";
            msg.what = MainActivity.TOAST_ERROR_NOTIFY;
            MainActivity.handler.sendMessage(msg);
            return;
        }

        String greetings = "";
        try {
            greetings = MainActivity.getGreeting(log_mode);
        }catch(ParseException e)
        {

        }
        // This runs on the detector's thread, and views may be changed only on the UI thread.
        final String greeting = greetings;
        runOnUiThread(() -> {
            greetings_view_txt_1.setText(greeting);
            greetings_view_txt_nm.setText(employee.getName());
            greetings_view_txt_id.setText("ID No. "+employee.getId());
        });

        boolean canTakePhoto = true;
        if(canTakePhoto){
            detector.release();
            // The photo step goes through the handler because proceedTakePhoto changes views and
            // this method runs off the main thread.
            handler.sendEmptyMessage(TAKE_PHOTO);
        }else{
            Bundle b = new Bundle();
            b.putParcelable("employee",employee);
            b.putString("image_path", "");
            Intent intent = new Intent();
            intent.putExtras(b);
            setResult(RESULT_OK,intent);
            finish();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCam();
    }

    /**
     * The camera is only stopped here, so that surfaceCreated starts it again when the screen comes
     * back; it is released at onDestroy or after a saved picture.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(camSource != null){
            camSource.stop();
        }
    }

    /**
     * The null check lets this run more than once: from onDestroy and after a saved picture.
     */
    private void releaseCam()
    {
        if(camSource != null){
            camSource.release();
            camSource = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data) {
        // CameraSource delivers the captured image bytes here. The file name is computed by a
        // MainActivity helper from the bytes of the TimeKeeper time, formatted as
        // year_month_day_hour_minute_second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String file_name = MainActivity.obfuscate(sdf.format(TimeKeeper.getTime()).getBytes());
        // The file goes in the shared public Pictures directory. If it cannot be opened, the
        // FileOutputStream constructor throws and the catch below reports the error.
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),file_name);
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileOutputStream out = new FileOutputStream(image);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            String brand = Build.BRAND.toLowerCase();
            // On devices whose brand contains samsung or realme, the bitmap is turned by the
            // display rotation minus 90: ROTATION_0 gives -90, ROTATION_90 gives 0 and
            // ROTATION_270 gives 180. Other brands keep the decoded orientation.
            if(brand.contains("samsung") || brand.contains("realme")){
                int rotation = 0;
                Display display = getWindowManager().getDefaultDisplay();
                switch(display.getRotation()){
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
                rotation = rotation-90;
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            }

            // The photo is forced to 175x175 whatever its aspect ratio, then written as a
            // quality-100 JPEG through an in-memory buffer.
            Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap,175,175,true);
            scaled_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            out.write(baos.toByteArray());
            out.flush();
            out.close();

            // The caller gets the employee, the file path, the scaled bitmap itself and, under
            // "cc", the saved file's size in bytes as decimal text, so a 6214-byte file gives the
            // bytes of "6214".
            Bundle b = new Bundle();
            b.putParcelable("employee",employee);
            b.putString("image_path", image.getPath());
            b.putParcelable("image_data",scaled_bitmap);
            String image_size = new StringBuilder().append(image.length()).toString();
            b.putByteArray("cc", image_size.getBytes());
            Intent intent = new Intent();
            intent.putExtras(b);
            setResult(RESULT_OK,intent);

            // finish only schedules the close, so the camera is released right after it. The null
            // check in releaseCam lets the later onDestroy call pass without releasing twice.
            finish();
            releaseCam();
        }catch(Exception e){
            // On any failure the activity stays open with no result set, the camera kept for
            // another try, and the error is reported through MainActivity's handler.
            Message msg = Message.obtain();
            msg.obj = "An Error occurred, check Error Log for info...";
            msg.what = MainActivity.TOAST_ERROR_NOTIFY;
            MainActivity.handler.sendMessage(msg);
        }finally{
            // Runs on success and failure alike: the button is re-enabled.
            take_photo.setEnabled(true);
        }
    }
}
