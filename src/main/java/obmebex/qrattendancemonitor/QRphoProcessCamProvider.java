/*
 * Runs a front-camera attendance scanner. CameraX sends frames to ML Kit, and the first barcode
 * found is split into a staff id, an optional second value and a login/logout mode, after which
 * the employee is looked up in the local database. An unknown employee, or one not allowed to log
 * here, is sent to the main-thread handler, which plays a sound and shows the dialog. An accepted
 * employee gets a greeting sound and a photo capture, which CapCall saves as a small JPEG and
 * passes to the activity's logStaffContactless on the UI thread. The shared pause_scan flag stops
 * new scans from being accepted until the handler or the capture callbacks clear it, and the
 * employee and log_mode fields carry each scan's result into the capture callback.
 */
package obmebex.qrattendancemonitor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class QRphoProcessCamProvider {
    /**
     * Set by each scan in checkQRCode and read later by CapCall; pause_scan keeps another scan
     * from overwriting it before the capture callback runs.
     */
    private EmpData employee;
    private Handler handler;
    private BarcodeScanner scanner;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private SoundPool sound_effects;
    /**
     * Set when a code is accepted. In this class it is cleared after the rejection dialog closes
     * (2500 ms) or 1500 ms after the capture, whether it was saved or failed.
     */
    private AtomicBoolean pause_scan;
    /**
     * True means login. It is set only when the code has a third line, so a code of one or two
     * lines reuses the previous scan's mode, which starts as false.
     */
    private boolean log_mode;
    private MainActivity context;
    private AlertDialog dialog;
    /**
     * Codes carried in Message.arg1 so the handler knows which rejection to show; the handler
     * compares arg1 against them and does nothing for other values.
     */
    private int UNREGISTERED = 123123, NOTALLOWEDUSERMODE = 321321, USERONDEVMODE = 123321;
    private Camera camera;
    private QRphoDBHelper sql_db;
    private androidx.camera.core.ImageCapture imageCapture;

    public QRphoProcessCamProvider(MainActivity c, PreviewView previewView) {
        context = c;
        sql_db = QRphoDBHelper.getInstance(context);
        sound_effects = SplashScreen.sound_effects;
        pause_scan = new AtomicBoolean();
        View view = context.getLayoutInflater().inflate(R.layout.activity_log_not_allowed , null);
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
        // Bound to the main looper because the dialog must be shown and dismissed on the UI
        // thread. msg.obj is not read here; the dialog shows only its inflated layout.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.arg1 == UNREGISTERED){
                    // If the dialog is already up the message is dropped, and the earlier
                    // postDelayed still clears pause_scan and dismisses the dialog after 2500 ms.
                    if(!dialog.isShowing()) {
                        sound_effects.play(SplashScreen.not_registered_sound, 1f, 1f, 1, 0, 1f);
                        dialog.show();
                        postDelayed(() -> {
                            pause_scan.set(false);
                            dialog.dismiss();
                        }, 2500);
                    }
                } else if(msg.arg1 == USERONDEVMODE) {
                    if(!dialog.isShowing()) {
                        sound_effects.play(SplashScreen.not_allowed_sound, 1f, 1f, 1, 0, 1f);
                        dialog.show();
                        postDelayed(() -> {
                            pause_scan.set(false);
                            dialog.dismiss();
                        }, 2500);
                    }
                }
            }
        };
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC)
                .build();
        scanner = BarcodeScanning.getClient(options);
        cameraProviderFuture = ProcessCameraProvider.getInstance(c);
        // The listener runs on the main executor once the provider future completes, so the get()
        // below does not block. A failure there or in binding is logged and leaves the camera
        // unbound.
        ProcessCameraProvider.getInstance(c).addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    Preview preview = new Preview.Builder()
                            .build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    CameraSelector cameraSelector = new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                            .build();
                    // Keeping only the latest frame with a queue depth of 1 means the analyzer
                    // never works through a backlog, and no new frame arrives until the previous
                    // ImageProxy is closed.
                    ImageAnalysis imageAnalysis =
                            new ImageAnalysis.Builder()
                                    .setImageQueueDepth(1)
                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .build();
                    imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), new QRAnalyzer());
                    // The target rotation is read from the display once, when the use cases are
                    // bound.
                    imageCapture =
                            new androidx.camera.core.ImageCapture.Builder()
                                    .setTargetRotation(c.getWindowManager().getDefaultDisplay().getRotation())
                                    .build();
                    camera = cameraProvider.bindToLifecycle(c, cameraSelector, imageCapture, imageAnalysis, preview);
                }catch (IllegalArgumentException | ExecutionException | InterruptedException e){
                    ErrorLogger.writeToErrorLog("StartCamera: " + e.toString());
                }
            }
        }, ContextCompat.getMainExecutor(c));
    }

    private void checkQRCode(Barcode qr){
        // Expected layout is one value per line: staff id, an optional value passed on to
        // getEmpLogInfo, then an optional mode. For example "AB12\nX\nlogout" gives staffId ab12
        // and log_mode false; any third line other than logout gives true.
        String lines[] = qr.getDisplayValue().split("\n");
        String staffId = lines[0].toLowerCase().trim();
        if(lines.length > 2)
            log_mode = !(lines[2].equals("logout")) || lines[2].equals("login");
        QRphoDBHelper.EmpLogInfo inf;
        if(lines.length > 1)
            inf = sql_db.getEmpLogInfo(staffId, lines[1]);
        else
            inf = sql_db.getEmpLogInfo(staffId);
        employee = inf.getEmp();
        if(employee == null){
            Message m = Message.obtain();
            m.obj = "Cannot " + (log_mode?"Login":"Logout") + " " + staffId.toUpperCase()  +". Not yet registered!";
            m.arg1 = UNREGISTERED;
            handler.sendMessage(m);
        } else if(!inf.isAllowedUserLog()) {
            Message m = Message.obtain();
            m.obj = "You are assigned to login/logout to a specific device. For questions, contact your HR Admin.";
            m.arg1 = USERONDEVMODE;
            handler.sendMessage(m);
        } else {
            sound_effects.play((log_mode?SplashScreen.hello_sound:SplashScreen.goodbye_sound) , 1f, 1f, 1, 0, 1f);
            // pause_scan stays set through the capture, and the CapCall callbacks clear it 1500 ms
            // after they finish.
            imageCapture.takePicture(Executors.newSingleThreadExecutor(), new CapCall());
        }
    }

    /**
     * Each frame goes to ML Kit, and its ImageProxy stays open until the detection task completes,
     * which also holds back the next frame.
     */
    public class QRAnalyzer implements ImageAnalysis.Analyzer {
        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {
            @SuppressLint("UnsafeOptInUsageError")
            Image mediaImage = imageProxy.getImage();
            if(mediaImage != null) {
                InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                scanner.process(image)
                        .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                            @Override
                            public void onSuccess(List<Barcode> barcodes) {
                                // Results that arrive while an earlier scan is still being handled
                                // are dropped, so one code held in front of the camera is not
                                // logged repeatedly.
                                if(pause_scan.get()) {
                                    return;
                                }
                                if(barcodes.size() > 0) {
                                    // Only the first detected barcode is used. The flag is set
                                    // before checkQRCode so that results arriving from then on are
                                    // discarded.
                                    pause_scan.set(true);
                                    Barcode barcode = barcodes.get(0);
                                    checkQRCode(barcode);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                            }
                        }).addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                            @Override
                            public void onComplete(@NonNull Task<List<Barcode>> task) {
                                // Closing in the complete listener covers both success and
                                // failure; without it CameraX would stop delivering frames to the
                                // analyzer.
                                imageProxy.close();
                            }
                        });
            }
        }
    }

    /**
     * Runs on the single-thread executor passed to takePicture, so any work on the activity is
     * posted back to the UI thread.
     */
    public class CapCall extends androidx.camera.core.ImageCapture.OnImageCapturedCallback {

        @Override
        public void onCaptureSuccess(@NonNull ImageProxy proxy) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String fname = MainActivity.obfuscate(sdf.format(TimeKeeper.getTime()).getBytes());
            File image = new File(QRphoDataSync.APP_PIC_DIR.getPath(), fname);
            try {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileOutputStream out = new FileOutputStream(image);
                    Bitmap b = QRScan.imageProxyToBitmap(proxy);

                    String brand = Build.BRAND.toLowerCase();
                    // On these brands the bitmap is turned by the display rotation minus 90
                    // degrees: ROTATION_0 gives -90, ROTATION_90 gives 0 and ROTATION_270 gives
                    // 180. ROTATION_180 has no case, so it also gives -90.
                    if(brand.contains("samsung") || brand.contains("realme")) {
                        // Calculate rotation degree.
                        int rotation = 0;
                        switch (context.getWindowManager().getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0:
                                rotation = 0;
                                break;
                            case Surface.ROTATION_90:
                                rotation = 90;
                                break;
                            case Surface.ROTATION_270:
                                rotation = 270;
                                break;
                        }
                        rotation -= 90;

                        Matrix m = new Matrix();
                        m.postRotate(rotation);
                        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m,true);
                    }
                    // The fixed 175 by 175 size does not keep the aspect ratio. The same JPEG
                    // bytes are written to the file and passed to the activity.
                    b = Bitmap.createScaledBitmap(b, 175, 175, true);
                    b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] image_data = baos.toByteArray();
                    out.write(image_data);
                    out.flush();
                    out.close();
                    String cc = MainActivity.obfuscate(("" + image.length()).getBytes());
                    context.runOnUiThread(() ->
                            context.logStaffContactless(employee, image.getPath() , log_mode, image_data, cc));
                }catch (Exception e) {
                    // Any failure while saving or scaling notifies the user through MainActivity's
                    // handler and is logged, and the activity is not called for this scan.
                    Message m = Message.obtain();
                    m.obj = "An Error occurred, check Error Log for info...";
                    m.what = MainActivity.TOAST_ERROR_NOTIFY;
                    MainActivity.handler.sendMessage(m);
                    ErrorLogger.writeToErrorLog("PhotoCapture: " + e.toString());
                    Log.e("QPCP:", e.toString());
                }
            } finally {
                // Closing in finally frees the capture buffer on both the success and the error
                // path, and scanning resumes 1.5 s later on both.
                proxy.close();
                handler.postDelayed(() -> pause_scan.set(false), 1500);
            }
        }

        @Override
        public void onError(@NonNull ImageCaptureException exception) {
            try {
                // A failed capture only plays the fail sound; nothing is logged for the scan, and
                // scanning resumes after the same 1500 ms delay.
                sound_effects.play(SplashScreen.fail_sound, 1f, 1f, 1, 0, 1f);
            } catch (Exception e){
                ErrorLogger.writeToErrorLog("PhotoCapture: " + e.toString());
            } finally {
                handler.postDelayed(() -> pause_scan.set(false), 1500);
            }
        }
    }
}
