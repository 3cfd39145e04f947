/*
 * Collects rows from qrpho_error_logs, zips them as a JSON array of error_date and error_message
 * objects in an "error_logs" entry, and posts the zip base64-encoded as a form field. The rows
 * come either from the date_fr/date_to input range or from those newer than the stored
 * upload_error_zip_date setting. The request goes to a fixed address rather than the SERVER_URL
 * setting read by the other senders. Only the HTTP status decides whether the stored date
 * advances. The network check sits inside the try, so a failing connectivity lookup is logged like
 * any other error.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zips error logs, either those newer than the last upload or those in a given range, posts them
 * base64-encoded and, for the former, records the upload date on HTTP 200.
 */
public class SendReportWorker extends Worker {

    private final Context context;
    private static final String PROGRESS = "PROGRESS";

    public SendReportWorker(Context context, WorkerParameters workerParams){
        super( context, workerParams );
        this.context = context;
    }

    /**
     * Only the first two columns are read, so the query in doWork must select the_date before
     * error_message. An empty cursor still produces a zip holding "[]". The file name uses the
     * device clock instead of TimeKeeper.getTime.
     */
    private File compressToFile( Cursor csr ) throws Exception{

        String fname = MainActivity.obfuscate( TimeKeeper.DATE_FORMAT.format(new Date()).getBytes() );

        File file = new File(QRphoDataSync.APP_DATA_DIR.getPath(), fname );

        JSONArray arr = new JSONArray();

        FileOutputStream out = new FileOutputStream( file );
        ZipOutputStream zip = new ZipOutputStream( out );

        ZipEntry log_data = new ZipEntry("error_logs");
        zip.putNextEntry( log_data );

        while ( csr.moveToNext() ){

            String dt = csr.getString(0);
            String ms = csr.getString(1);

            JSONObject obj = new JSONObject();
            obj.put("error_date",dt);
            obj.put("error_message",ms);

            arr.put( obj );

        }

        zip.write( arr.toString().getBytes() );
        zip.closeEntry();
        zip.flush();
        zip.close();

        Log.e("Zip::","Zip Finished.");
        return file;

    }

    /**
     * Stores the mark under upload_error_zip_date, which the default WHERE clause in doWork
     * compares the_date against on the next run.
     */
    private void updateUploadErrorZipDate( QRphoDBHelper helper, String time ) throws NullPointerException{
        ContentValues cvs = new ContentValues();
        cvs.put("settings_key","upload_error_zip_date");
        cvs.put("settings_value",time);
        helper.replaceData("qrpho_app_settings", cvs);
    }

    @Override
    public Worker.Result doWork() {

        try{

            // The time is captured before the query runs, and it is this value that becomes the
            // stored mark after a successful default upload.
            String time = TimeKeeper.DATE_FORMAT.format( new Date() );
            ConnectivityManager con_manage = (ConnectivityManager) this.context.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo inf = con_manage.getActiveNetworkInfo();

            // With no active connection the worker fails before any database access or file is
            // created.
            if( inf!=null && inf.isConnected() ){

                Data i_data = getInputData();
                String dt_fr = QRUtils.qrpho_return_empty_onnull( i_data.getString("date_fr") );
                String dt_to = QRUtils.qrpho_return_empty_onnull( i_data.getString("date_to") );

                QRphoDBHelper helper = QRphoDBHelper.getInstance( context );
                SQLiteDatabase sqlite = helper.getReadableDatabase();

                String dselect = "SELECT the_date, error_message FROM qrpho_error_logs";

                HashMap<String,String> settings = helper.loadAppSettings();
                String iid = settings.get("device_install_id");

                StringBuffer constraints = new StringBuffer();
                String[] args = new String[]{};

                // A range is used only when both bounds are non-empty; with one missing, the
                // default query runs and the mark is updated afterwards.
                if( !dt_fr.isEmpty() && !dt_to.isEmpty() ){
                    constraints.append(" WHERE datetime(the_date)>=datetime(?) AND datetime(the_date)<=datetime(?)");
                    args = new String[]{ dt_fr, dt_to };
                }else{
                    // If the setting row is absent, the subquery is NULL and the comparison is
                    // never true, so no error logs are selected.
                    constraints.append(" WHERE datetime(the_date) > (SELECT datetime(settings_value) FROM qrpho_app_settings WHERE settings_key='upload_error_zip_date')");
                }

                dselect += constraints;

                Cursor csr = sqlite.rawQuery(dselect, args);

                File file_url = compressToFile( csr );

                // Unlike SendEventLogsWorker and SendStorageInfo, this worker does not read the
                // endpoint from the app settings.
                URL url = new URL("https://attendance-server.example/wp-admin/admin-ajax.php");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                conn.setRequestMethod( "POST" );
                conn.setDoOutput( true );

                String mac = DeviceInfoSyncWorker.getMacAddress( context );
                String qr_ver = MainActivity.VERSION;

                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                OutputStreamWriter bos = new OutputStreamWriter( conn.getOutputStream() );

                // The whole zip is read into memory before base64 encoding.
                BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file_url ) );

                byte[] b = new byte[1024];
                int len;

                while ( ( len = bis.read( b ) )!=-1 ) bas.write( b, 0, len );

                // Base64.DEFAULT inserts line breaks into the encoded zip data; the form encoding
                // keeps them and its "+", "/" and "=" intact.
                bos.write("zip_data="+ URLEncoder.encode( Base64.encodeToString( bas.toByteArray(), Base64.DEFAULT ), "UTF-8" )+
                        "&file_name="+file_url.getName()+
                        "&action=upload_error_zip&server="+ QRphoDataSync.SERVER_URL +
                        "&mac="+mac+"&qrv="+qr_ver+"&iid="+iid );

                bos.flush();

                // Only the HTTP status is checked; the response body is never read. A range upload
                // leaves the stored date.
                if( conn.getResponseCode() == HttpURLConnection.HTTP_OK
                        && ( dt_fr.isEmpty() || dt_to.isEmpty() )
                ){
                    updateUploadErrorZipDate( helper, time );
                }

            }else{
                return Result.failure();
            }

        }catch( Exception e ){

            ErrorLogger.getInstance(context);
            ErrorLogger.writeToErrorLog(e.toString());

            return Result.failure();

        }

        return Result.success();

    }

}
