/*
 * Background job that asks a subscription service about the server address set in QRphoDataSync
 * and stores the returned expiry date as an app setting. It posts a form request, reads the JSON
 * reply field by field, and logs a summary. Any exception asks WorkManager to retry, and once the
 * attempt count passes 3 the job fails without trying again.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubscriptionCheckWorker extends Worker {
    private Context context;

    public SubscriptionCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    //&do work
    @Override
    public Result doWork() {
        //&failed if too many attempts
        if (getRunAttemptCount() > 3) {
            return Result.failure();
        }

        //&else do work
        QRphoDBHelper sql = QRphoDBHelper.getInstance(context);
        try {
            /*
             * request subscription info for the assigned server url
             */
            String this_url = "https://subscriptions.example/wp-admin/admin-ajax.php";
            URL url = new URL(this_url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
            // The server address is appended to the form body unchanged.
            os.write("action=get_subscription_info&assigned_url=" + QRphoDataSync.SERVER_URL);
            os.flush();

            // For error statuses getInputStream throws, which leads to a retry.
            conn.getResponseCode();
            InputStreamReader inp = new InputStreamReader(conn.getInputStream());
            JsonReader reader = new JsonReader(inp);
            reader.beginObject();
            int users = 0;
            int duration = 0;
            int status = 0;
            String expiry_date = "";

            // Unknown fields are skipped by reading them as strings, which also accepts numbers.
            while (reader.hasNext()) {
                String element = reader.nextName();

                if (element.equals("users")) { users = reader.nextInt(); }
                else if (element.equals("duration")) { duration = reader.nextInt(); }
                else if (element.equals("expiry_date")) { expiry_date = reader.nextString(); }
                else if (element.equals("status")) { status = reader.nextInt(); }
                else { reader.nextString(); }
            }

            // Only logged; of the parsed fields, just expiry_date is stored.
            SubscriptionInfo info = new SubscriptionInfo(duration, status, users, expiry_date);
            Log.e("SubscriptionInfo:", info.toString());
            reader.endObject();

            ContentValues cv1 = new ContentValues();
            // Stored as an empty string when the reply has no expiry_date.
            cv1.put("settings_key", "expiry_date");
            cv1.put("settings_value", expiry_date);
            sql.replaceData("qrpho_app_settings", cv1);
        }
        catch(Exception exc) { return Result.retry(); }

        return Result.success();
    }

    //&class for subscription info
    public class SubscriptionInfo {
        /**
         * Holds one reply's values for logging.
         */
        private int users = 0;
        private int duration = 0;
        private int status = 0;
        private String expiry_date = "";

        /**
         * Parameters come in the order duration, status, users, expiry, which differs from the
         * field order.
         */
        public SubscriptionInfo(int d, int s, int u, String ed) { users = u; duration = d; status = s; expiry_date = ed; }
        @Override
        public String toString() { return "Subscription: url(" + QRphoDataSync.SERVER_URL + ") -> user(" + users + ") -> expiry(" + expiry_date + ")"; }
    }
}
