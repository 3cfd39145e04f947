/*
 * Opens the back camera on the given SurfaceView and decodes QR codes with a vision
 * BarcodeDetector whose processor is set up in the constructor. The first detected code is shown
 * as a toast on the main thread. The scan then ends: the surface is hidden and the camera
 * released. Releasing is also done when the surface is destroyed, and camSource is set to null in
 * both places, so neither path releases the camera twice.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class QRScanner
{
    private BarcodeDetector detector;
    private Context parent;
    private CameraSource camSource;
    private SurfaceView camSurface;
    /**
     * Holds the last decoded value, written on the detector thread and read in the posted
     * main-thread task.
     */
    private String barcode;

    /**
     * The context must be a MainActivity, because a camera start failure is reported through a
     * cast to it.
     */
    public QRScanner(Context context, SurfaceView surface)
    {
        this.parent = context;
        camSurface = surface;
        detector = new BarcodeDetector.Builder(parent)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        detector.setProcessor(processor());

        camSurface.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // Releasing here frees the camera when the view goes away before any code is
                // scanned.
                if (camSource != null) {
                    camSource.stop();
                    camSource.release();
                    camSource = null;
                }
            }
        });

        // Requested fps and preview size are hints; the camera may pick the nearest supported
        // values.
        camSource = new CameraSource.Builder(parent, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .setRequestedFps(25.0f)
                .setRequestedPreviewSize(1024, 768)
                .build();

        try {
            camSource.start(camSurface.getHolder());
        }
        catch (IOException | SecurityException e) {
            // A SecurityException here is what camera start raises without the camera permission.
            CustomToast.notifyApp( (MainActivity) parent).showMessage(e.toString(), Toast.LENGTH_SHORT);
        }

    }

    private void endScan() {
        // Hiding the surface keeps the last preview frame from staying on screen after the camera
        // stops.
        camSurface.setVisibility(View.INVISIBLE);
        if (camSource != null) {
            camSource.stop();
            camSource.release();
            camSource = null;
        }
    }

    private Detector.Processor<Barcode> processor()
    {
        return new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                try {
                    // Only the first detected item is used, even when a frame holds several codes.
                    SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (barcodes.size() > 0) {
                        barcode = barcodes.valueAt(0).displayValue;
                        // This runs on the camera's frame-processing thread, which stopping the
                        // camera waits for, and views and toasts belong to the main thread: so the
                        // scan ends there. A frame already in flight finds camSource null and
                        // shows no second toast.
                        camSurface.post(() -> {
                            if (camSource != null) Toast.makeText(parent, barcode, Toast.LENGTH_LONG).show();
                            endScan();
                        });
                    }
                }
                catch (NullPointerException e) {

                }
            }
        };
    }
}
