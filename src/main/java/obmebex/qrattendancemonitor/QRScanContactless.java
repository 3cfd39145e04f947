/*
 * Activity that only performs the standard creation step; it sets no layout.
 */
package obmebex.qrattendancemonitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class QRScanContactless extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
