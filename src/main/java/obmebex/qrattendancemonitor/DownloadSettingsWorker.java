/*
 * Pulls app settings for this device installation from the server and writes each key and value
 * into the local settings table. doWork checks the network, gets the database helper and calls
 * downloadAppSettings. That method reads the install id, posts the request, folds the JSON array
 * into a map and passes it to updateLocalAppSettingsDB. The helper is closed in the finally block,
 * and the finished notification is posted only after success.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class DownloadSettingsWorker extends Worker
{
    private Context context;
    private Handler handler;
    public final static String TAG = "DownloadSettingsWorker";

    public DownloadSettingsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context,workerParams);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }


    private void notifySystem(String title, String message)
    {
        handler.post(
                ()->{
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_qp_notif_logo)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
                }
        );
    }

    private void downloadAppSettings(QRphoDBHelper helper, String SERVER_URL) throws IOException {
        HashMap<String,String> rem_data = new HashMap<>();
        QRphoSettingsObj settings_obj = QRphoSettingsObj.getInstance(context);

        // The install id comes from QRphoSettingsObj and is sent unencoded as dev_iid.
        String iid = settings_obj.qrphoGetAppSettings("device_install_id");


        HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
        conn.setRequestProperty("Connection","Keep-Alive");
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        bos.write("action=get_app_settings"+"&dev_iid="+iid);
        bos.flush();
        // Sends the request and reads the status; the value is ignored, and an error status makes
        // getInputStream throw an IOException.
        conn.getResponseCode();

        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);
        json.beginArray();

        while(json.hasNext()){
            String key_name = "", key_value = "";
            json.beginObject();
            // settings_key names the setting and any other field's string is taken as its value,
            // the last such field winning. Example: {"settings_key":"k","settings_value":"v"}
            // yields k mapped to v.
            while (json.hasNext()){
                String name = json.nextName();
                if(name.equals("settings_key")) {
                    key_name = json.nextString();
                }else {
                    key_value = json.nextString();
                }
            }
            json.endObject();

            // An object without settings_key is stored under the empty key, and a repeated key
            // keeps only its last value.
            rem_data.put(key_name,key_value);
        }
        json.endArray();

        updateLocalAppSettingsDB(rem_data,helper);
    }

    private void updateLocalAppSettingsDB(HashMap<String,String> rem_data, QRphoDBHelper helper)
    {
        for(String key : rem_data.keySet())
        {
            ContentValues cv = new ContentValues();
            cv.put("settings_key",key);
            cv.put("settings_value",rem_data.get(key));
            // One write per pair, with settings_key and settings_value as the only columns.
            helper.replaceData("qrpho_app_settings",cv);
        }
    }

    @Override
    public Result doWork() {
        Log.e(TAG,"Downloading App Settings");
        QRphoDBHelper sql_db = null;
        ConnectivityManager con_manage = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();
        // Offline, the worker fails at once without touching the database or notifying.
        if(inf == null || !inf.isConnected())
            return Result.failure();

        try
        {
            sql_db = QRphoDBHelper.getInstance(context);
            downloadAppSettings(sql_db, QRphoDataSync.SERVER_URL);
        }
        catch (IOException e)
        {
            return Result.failure();
        } finally {
            sql_db.close();
        }
        notifySystem("Download","Settings Download finished!");
        return Result.success();
    }
}
