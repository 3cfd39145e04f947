/*
 * Shows a front-camera preview and hands the first QR code it sees back to the calling activity.
 * onCreate builds a BarcodeDetector limited to QR codes and a CameraSource that feeds frames to
 * it. The camera starts once the SurfaceView's surface exists. The detector's processor receives
 * each batch of detections; on the first non-empty batch it puts a barcode into the result intent
 * under "barcode" and finishes. onStop stops the camera and onDestroy releases it through
 * releaseCam.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class ScanActivity extends AppCompatActivity {

    SurfaceView cameraView;
    BarcodeDetector detector;
    CameraSource camSource;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_scan );

        cameraView = findViewById(R.id.scan_activity_view);

        // Limiting the formats to QR_CODE means barcodes of any other symbology never reach the
        // processor below.
        detector = new BarcodeDetector.Builder( this )
                .setBarcodeFormats( Barcode.QR_CODE )
                .build();

        // This camera source feeds its frames to the detector. It is stopped in onStop, started
        // again when the surface comes back, and released in onDestroy.
        camSource = new CameraSource.Builder( this, detector )
                .setFacing( CameraSource.CAMERA_FACING_FRONT )
                .setAutoFocusEnabled( true )
                .setRequestedFps( 25f )
                .setRequestedPreviewSize( 1024, 768 )
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated( SurfaceHolder holder ) {

                // Starting is tied to surface creation because CameraSource.start needs a live
                // SurfaceHolder to draw the preview into.
                try{
                    //check if detector is operational
                    if(detector.isOperational()){
                        camSource.start( cameraView.getHolder() );
                    }
                }catch( IOException | SecurityException e ){
                    Log.e( ScanActivity.class.getName(), e.toString() );
                    CustomToast.notifyApp( ScanActivity.this )
                        .showMessage( e.toString(), Toast.LENGTH_LONG );
                }

            }

            @Override
            public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {

            }

            @Override
            public void surfaceDestroyed( SurfaceHolder holder ) {

            }
        });

        // The processor is called once per processed frame, so this callback can run many times
        // before the activity finishes.
        detector.setProcessor( new Detector.Processor<Barcode>(){

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections( Detector.Detections<Barcode> detections ) {

                try{

                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();



                    // Only valueAt(0) is returned; when one frame holds several QR codes, the one
                    // chosen follows the SparseArray's key order. Barcode is Parcelable, which
                    // lets it travel as an intent extra.
                    if( barcodes.size()>0 ){

                        Intent intent = new Intent();
                        intent.putExtra("barcode",barcodes.valueAt(0));
                        // setResult must come before finish so the caller receives RESULT_OK
                        // together with the barcode extra.
                        setResult( RESULT_OK , intent );
                        finish();

                    }

                }catch( NullPointerException npe ){
                    Log.e( ScanActivity.class.getName(), npe.toString() );
                    CustomToast.notifyApp( ScanActivity.this )
                            .showMessage( npe.toString(), Toast.LENGTH_LONG );
                }
            }

        });

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        releaseCam();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // camSource is not null-checked here, unlike in releaseCam; this relies on onStop never
        // running after onDestroy has cleared the field.
        camSource.stop();
    }

    /**
     * Setting the field to null makes a second call a no-op.
     */
    private void releaseCam(){
        if ( camSource != null ) {
            camSource.release();
            camSource = null;
        }
    }

}
