/*
 * Background job that asks a server whether a newer app build exists. doWork picks the target app
 * and the version to compare against, versionCheck POSTs a form request and reads the flat JSON
 * reply into a small holder, and compareVersions decides whether the server's version is higher. A
 * newer version ends the job in success, with the download URL as output data. An equal or older
 * version, or any error during the check, ends it in failure.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UpdateCheckWorker extends Worker {
    private Context context;
    private Handler handler;

    /**
     * Holds the string fields read from the server reply; any field absent from the reply stays
     * null.
     */
    private class QRPHOVersionInfo{
        public String app_version;
        public String min_android_version;
        public String min_api_version;
        public String download_url;
        public QRPHOVersionInfo(){}
    }

    public UpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private QRPHOVersionInfo versionCheck(String SERVER_URL, String target_app ) throws IOException, NullPointerException{
        QRPHOVersionInfo version = new QRPHOVersionInfo();

        // A fixed endpoint path is appended directly to the base URL, so the base URL needs its
        // trailing slash.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();

        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        // The form body names the action and the target app; target_app is inserted as given,
        // without URL encoding.
        bos.write("action=get_latest_app_info&target_app=" + target_app );
        bos.flush();

        // Reading the response code completes the request; an error status makes getInputStream
        // throw IOException, which doWork treats as a failed check.
        conn.getResponseCode();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);

        json.beginObject();
        String name;

        // Keys may arrive in any order. Unknown keys are skipped with nextString, so their values
        // must be strings or numbers, or the reader throws.
        while(json.hasNext()) {
            name = json.nextName();

            if(name.equals("app_version")) version.app_version = json.nextString();
            else if(name.equals("min_android_version")) version.min_android_version = json.nextString();
            else if(name.equals("min_api_version")) version.min_api_version = json.nextString();
            else if(name.equals("download_url")) version.download_url = json.nextString();
            else json.nextString();
        }

        json.endObject();

        bos.close();

        return version;
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0. A part that
     * is not a number throws NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private void notifySystem(String title, String message) {

        // Posted to the main looper; the fixed NOTIF_ID makes each call replace the previous
        // notification under that ID.
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_qp_notif_logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // Send notification
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                // notificationId is a unique int for each notification that you must define
                notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
            }
        } );
    }

    @NonNull
    @Override
    public Result doWork() {

            Data input_data = getInputData();
            String target_app = "";

            boolean proceed_update = false;

            final String SERVER_URL = "https://attendance-app.example/";
            String download_url = "";
            // Without a target_app key, the check defaults to qrpho.
            if(input_data.getKeyValueMap().containsKey("target_app"))
                target_app = input_data.getString("target_app");
            else target_app = "qrpho";

            // For any other app, the version must come in the input data; if it is missing,
            // compareVersions fails on null and the job ends in failure.
            String target_app_version;

            // Check against the installed app version
            if(target_app.equals("qrpho")) target_app_version = "2.5.2.36.0";
            // or against the version supplied in the input data
            else target_app_version = input_data.getString("target_app_version");

            try{

                // Any exception from here on, such as a network error or a version part that is
                // not a number, is caught below and leaves proceed_update false.
                QRPHOVersionInfo version = versionCheck(SERVER_URL, target_app);

                Log.e("App Version", version.app_version);
                Log.e("Android Version", version.min_android_version);
                Log.e("Download Link", version.download_url);
                Log.e("CompareVer", "" + compareVersions(version.app_version, target_app_version));

                // get Download URL
                download_url = version.download_url;

                // Compared part by part as numbers, so "2.5.10" is newer than "2.5.9".
                proceed_update = compareVersions(version.app_version, target_app_version) > 0;

            }
            catch(Exception e){
                Log.e("Version check", e.toString());
            }

            // Report the download URL only when the server has a newer version
            if(proceed_update) {
                return Result.success(
                        new Data.Builder()
                                .putString("download_url", download_url)
                                .build()
                );
            }
            else {
                return Result.failure();
            }
    }
}
