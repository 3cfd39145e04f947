/*
 * A WorkManager task that, when a network is connected, selects rows from qrpho_event_logs and
 * writes them as one JSON array into a single zip entry in the app data directory. It then posts
 * the zip, base64-encoded, as a form field along with the MAC address, app version and install id.
 * doWork chooses the rows either by the date_fr/date_to input range or by the stored
 * upload_event_logs_zip_date setting. It calls compressToFile, sends the request to SERVER_URL
 * from the settings and reads the reply's JSON status. Any exception is written to the error log
 * and ends the run as failure.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zips event logs, either those newer than the last upload or those in a given range, posts them
 * base64-encoded and, for the former, records the upload date when the server accepts them.
 */
public class SendEventLogsWorker extends Worker {

    /**
     * Used for the connectivity service, the database helper, the MAC lookup and the error logger.
     */
    public Context context;

    public SendEventLogsWorker( Context context, WorkerParameters workerParams ) {
        super( context, workerParams );
        this.context = context;
    }

    /**
     * Columns are read by position, so the SELECT in doWork must list event_time, event_type,
     * event_message and event_id in that order. An empty cursor still produces a zip holding the
     * text "[]". The file name depends only on the formatted time, so two runs that format to the
     * same string write to the same file.
     */
    private File compressToFile( Cursor csr ) throws Exception{

        String fname = MainActivity.obfuscate( TimeKeeper.DATE_FORMAT.format(TimeKeeper.getTime()).getBytes() );

        File file = new File(QRphoDataSync.APP_DATA_DIR.getPath(), fname);

        JSONArray arr = new JSONArray();

        FileOutputStream out = new FileOutputStream( file );
        ZipOutputStream zip = new ZipOutputStream( out );

        ZipEntry log_data = new ZipEntry("event_logs");
        zip.putNextEntry( log_data );

        while ( csr.moveToNext() ){

            String dt = csr.getString(0);
            String et = csr.getString(1);
            String ms = csr.getString(2);
            int ev_id = csr.getInt(3);

            JSONObject obj = new JSONObject();
            obj.put("event_date", dt);
            obj.put("event_type", et);
            obj.put("event_message", ms);
            obj.put("event_id", ev_id);

            arr.put( obj );

        }

        // The whole array is built in memory and encoded with the platform default charset before
        // it is written as the entry's only content.
        zip.write( arr.toString().getBytes() );
        zip.closeEntry();
        zip.flush();
        zip.close();

        Log.e("Zip::","Zip Finished.");

        return file;

    }

    /**
     * This is the value the default WHERE clause in doWork compares event_time against, so writing
     * it moves the start of the next default upload.
     */
    private void updateUploadEventLogsZipDate( QRphoDBHelper helper, String time ) throws NullPointerException{

        ContentValues cvs = new ContentValues();
        cvs.put("settings_key","upload_event_logs_zip_date");
        cvs.put("settings_value", time );
        helper.replaceData("qrpho_app_settings", cvs);

    }

    @Override
    public Result doWork() {

        // The stored mark is a date without a time of day, so datetime() reads it as midnight.
        // Events from later on the upload day are therefore still newer than the mark and are
        // selected again on the next default run.
        String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ConnectivityManager con_manage = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo inf = con_manage.getActiveNetworkInfo();

        // Without an active connection the worker returns failure before reading input or touching
        // the database.
        if( inf != null && inf.isConnected() ) {

            Data i_data = getInputData();
            String dt_fr = QRUtils.qrpho_return_empty_onnull(i_data.getString("date_fr"));
            String dt_to = QRUtils.qrpho_return_empty_onnull(i_data.getString("date_to"));

            try {

                QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
                SQLiteDatabase sqlite = helper.getReadableDatabase();

                HashMap<String, String> settings = helper.loadAppSettings();
                String iid = settings.get("device_install_id");
                String SERVER_URL = settings.get("SERVER_URL");

                StringBuffer constraints = new StringBuffer();
                String[] args = new String[]{};

                // Both bounds must be non-empty for a range upload. If only one is given, the
                // default query runs and the stored date is updated as well, matching the
                // condition further down.
                if ( !dt_fr.isEmpty() && !dt_to.isEmpty()) {
                    constraints.append(" WHERE datetime(event_time)>=datetime(?) AND datetime(event_time)<=datetime(?)");
                    args = new String[]{ dt_fr, dt_to };
                } else {
                    // If no upload_event_logs_zip_date row exists, the subquery yields NULL and
                    // the comparison is never true, so no events are selected.
                    constraints.append(" WHERE datetime(event_time) > " +
                            "(SELECT datetime(settings_value) FROM qrpho_app_settings WHERE settings_key='upload_event_logs_zip_date')");
                }

                // The StringBuffer is turned into text by concatenation; args is empty in the
                // default case because that query has no placeholders.
                Cursor csr = sqlite.rawQuery("SELECT event_time, event_type, event_message, event_id FROM qrpho_event_logs" + constraints, args);

                File file_url = compressToFile( csr );

                URL url = new URL(SERVER_URL+"wp-admin/admin-ajax.php");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                conn.setRequestMethod( "POST" );
                conn.setDoOutput( true );
                conn.setDoInput( true );

                String mac = DeviceInfoSyncWorker.getMacAddress( context );
                String qr_ver = MainActivity.VERSION;

                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                OutputStreamWriter bos = new OutputStreamWriter( conn.getOutputStream() );

                // The whole zip is copied into bas before encoding, so memory use grows with the
                // file size, and the base64 text is about a third larger again.
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file_url));

                byte[] b = new byte[1024];
                int len;

                while ( (len = bis.read(b))!=-1) bas.write( b, 0, len );

                // Base64.DEFAULT inserts line breaks into the encoded text; the form encoding keeps
                // its "+", "/", "=" and line breaks intact.
                bos.write("zip_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + file_url.getName() + "&action=upload_event_logs_zip&server=" + QRphoDataSync.SERVER_URL + "&mac=" + mac + "&qrv=" + qr_ver + "&iid=" + iid);

                bos.flush();

                // getResponseCode completes the request. For an error status of 400 or above,
                // getInputStream below throws IOException, which ends in the catch block and
                // returns failure.
                int response = conn.getResponseCode();

                InputStreamReader reader = new InputStreamReader(conn.getInputStream());

                JsonReader json = new JsonReader(reader);
                json.beginObject();

                boolean upload_status = false;

                // Only "status" is kept; the "message" value is read just so the reader can move
                // on to the next name.
                while (json.hasNext()) {
                    String name = json.nextName();
                    if (name.equals("status")) upload_status = json.nextBoolean();
                    else if (name.equals("message")) json.nextString();
                }

                json.endObject();

                // The stored date advances only on HTTP 200 plus a true status, and only for a
                // default upload; a range upload leaves it. Otherwise the same events are selected
                // again next run.
                if ( response == HttpURLConnection.HTTP_OK && upload_status && ( dt_fr.isEmpty() || dt_to.isEmpty() ) ) {
                    updateUploadEventLogsZipDate( helper, time );
                }

            } catch (Exception e) {
                ErrorLogger.getInstance(context);
                ErrorLogger.writeToErrorLog(e.toString());
                return Result.failure();
            }

            return Result.success();

        }

        return Result.failure();

    }

}
