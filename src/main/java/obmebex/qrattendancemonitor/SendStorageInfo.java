/*
 * An AsyncTask that posts the send_device_storage_info action to the admin-ajax endpoint under the
 * SERVER_URL setting. Its params are ignored and it returns nothing. The settings are read on the
 * background thread. Calling getResponseCode completes the request, and its result is discarded.
 * Only IOException is caught, so any other exception escapes doInBackground.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class SendStorageInfo extends AsyncTask<String, String, Void> {

    private Context context;

    public SendStorageInfo( Context context ) {
        this.context = context;
    }

    @Override
    protected Void doInBackground( String... params ) {

        QRphoDBHelper helper = QRphoDBHelper.getInstance( context );

        HashMap<String,String> settings = helper.loadAppSettings();
        String SERVER_URL = settings.get("SERVER_URL");

        try{

            // A missing SERVER_URL setting gives a URL string starting with "null", which has no
            // protocol. The MalformedURLException this causes is an IOException, so it is
            // swallowed below.
            URL url = new URL(SERVER_URL+"wp-admin/admin-ajax.php");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            conn.setRequestMethod( "POST" );
            conn.setDoOutput( true );
            conn.setDoInput( true );

            OutputStreamWriter bos = new OutputStreamWriter( conn.getOutputStream() );

            bos.write("action=send_device_storage_info&info=");
            bos.flush();

            // This call sends the flushed body and waits for the reply; without it the request
            // might never be completed.
            conn.getResponseCode();

        } catch( IOException e ) {

            // Network failures are ignored

        }

        return null;

    }

}
