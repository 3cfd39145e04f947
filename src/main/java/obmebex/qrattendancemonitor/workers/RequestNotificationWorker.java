/*
 * Posts a form request with action get_user_notifications and the URL-encoded eid to the server's
 * admin-ajax.php. It then streams the JSON array reply with JsonReader, one object at a time. Each
 * entry is new or not by its notif_id and type together. A new entry of type message becomes a
 * MessageNotifications, any other type a RequestNotifications, and it is posted only if saveToDB
 * succeeds. An I/O error or a non-numeric id stops the whole run as failure. Entries stored before
 * that point stay stored, and later ones wait for the next run.
 */
package obmebex.qrattendancemonitor.workers;

import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import obmebex.qrattendancemonitor.ErrorLogger;
import obmebex.qrattendancemonitor.MainActivity;
import obmebex.qrattendancemonitor.QRphoDBHelper;
import obmebex.qrattendancemonitor.notifications.MessageNotifications;
import obmebex.qrattendancemonitor.notifications.RequestNotifications;

/**
 * User mode: fetches the user's request and message notifications (input SERVER_URL and eid),
 * stores the ones not stored yet in qrpho_app_notifications and posts each of them.
 */
public class RequestNotificationWorker extends Worker {
    public static final String TAG = "RequestNotificationWorker";
    private Context context;

    public RequestNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input_data = getInputData();
        // The path is appended directly, so SERVER_URL must end with a slash.
        String server_url = input_data.getString("SERVER_URL");
        String eid = input_data.getString("eid");
        QRphoDBHelper sql_db = QRphoDBHelper.getInstance(context);
        NotificationManagerCompat notifmgr = NotificationManagerCompat.from(context);

        try {
            HttpsURLConnection conn = (HttpsURLConnection) (new URL(server_url + "wp-admin/admin-ajax.php")).openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // The body is form-encoded to match the Content-Type header set above.
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            bos.write("action=get_user_notifications&eid=" + URLEncoder.encode(eid, "UTF-8"));
            bos.flush();
            // The status code is never compared. An error status makes getInputStream throw an
            // IOException, which ends the run as failure.
            conn.getResponseCode();

            // A JSON array of flat objects whose fields are all strings.
            JsonReader json = new JsonReader(new InputStreamReader(conn.getInputStream()));
            json.beginArray();
            while (json.hasNext()) {
                // The fields are reset for each object, and a field absent from the reply stays
                // empty. An absent id makes parseInt throw NumberFormatException.
                String id = "", type = "", title = "", message = "", created = "", status = "", date_from = "", date_to = "";
                json.beginObject();
                while (json.hasNext()) {
                    String name = json.nextName();
                    // nextString also accepts a JSON number and returns its text. Unknown names
                    // are skipped, so extra server fields do not break the parsing.
                    if (name.equals("id")) id = json.nextString();
                    else if (name.equals("type")) type = json.nextString();
                    else if (name.equals("title")) title = json.nextString();
                    else if (name.equals("message")) message = json.nextString();
                    else if (name.equals("date_created")) created = json.nextString();
                    else if (name.equals("status")) status = json.nextString();
                    else if (name.equals("date_from")) date_from = json.nextString();
                    else if (name.equals("date_to")) date_to = json.nextString();
                    else json.skipValue();
                }
                json.endObject();

                // For example, id "42" with type "message" is looked up as notif_id 42 and type
                // message.
                int entry_id = Integer.parseInt(id);
                // Already stored (and posted) on an earlier run.
                try (Cursor c = sql_db.getReadableDatabase().rawQuery(
                        "SELECT 1 FROM qrpho_app_notifications WHERE notif_id=? AND type=?",
                        new String[]{String.valueOf(entry_id), type})) {
                    // The continue still closes the cursor, through try-with-resources, before the
                    // next object is read.
                    if (c.moveToNext()) continue;
                }

                // The notification tag is the type plus the id, such as message42, so each entry
                // keeps its own notification under the shared NOTIF_ID2. Posting the same tag
                // again replaces that notification.
                if (type.equals("message")) {
                    MessageNotifications mn = new MessageNotifications(entry_id, type, title, message, status, created);
                    // Only a saved entry is posted. An entry whose save fails is not found by the
                    // lookup above, so a later run processes it again.
                    if (mn.saveToDB(sql_db))
                        notifmgr.notify(type + entry_id, MainActivity.NOTIF_ID2, mn.createNotification(context, MainActivity.NOTIF_CHANNEL_ID2, null));
                } else {
                    RequestNotifications rn = new RequestNotifications(entry_id, type, title, message, status, date_from, date_to, created);
                    if (rn.saveToDB(sql_db))
                        notifmgr.notify(type + entry_id, MainActivity.NOTIF_ID2, rn.createNotification(context, MainActivity.NOTIF_CHANNEL_ID2, null));
                }
            }
            json.endArray();
        } catch (IOException | NumberFormatException e) {
            // The error and the current time are logged before the run fails.
            ErrorLogger.getInstance(context).writeToErrorLogToDB(TAG + ": " + new Date() + " >>> " + e.toString());
            return Result.failure();
        }
        return Result.success();
    }
}
