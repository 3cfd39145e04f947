/*
 * Fetches the server's event list and mirrors it into the local location table, then posts a
 * notification. doWork checks for an active network, gets the database helper and calls
 * downloadEvents. downloadEvents streams the JSON array into a map of rows keyed by entry id and
 * hands that map to updateLocalEventsDB for insert-or-update. notifySystem moves notification work
 * from the worker thread onto the main looper.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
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

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class DownloadEventsWorker extends Worker
{
    private Context context;
    private Handler handler;

    public DownloadEventsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context,workerParams);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    private void downloadEvents(QRphoDBHelper helper, String SERVER_URL) throws Exception
    {
        HashMap<String,ContentValues> evt_data = new HashMap<>();
        // The path is appended with no separator, so SERVER_URL is expected to end with a slash.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
        conn.setRequestProperty("Connection","Keep-Alive");
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        bos.write("action=get_events");
        bos.flush();
        // Forces the request to be sent and the status read. The value is ignored, and for an
        // error status getInputStream on the next line throws an IOException instead of returning
        // a body.
        conn.getResponseCode();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);
        json.beginArray();
        //start reading event struct
        while(json.hasNext())
        {
            // Defaults for fields an event object omits, so every row gets every column; a missing
            // entry_id yields id 0.
            int entry_id = 0;
            String event_name = "", event_venue = "", organizer = "", address = "";
            String duration = "", notes = "";

            json.beginObject();
            while(json.hasNext())
            {
                String name = json.nextName();
                // Unrecognised fields go through nextString so the reader stays aligned. That
                // works for string or number values, but any other value type throws and stops the
                // whole download.
                if(name.equals("entry_id"))
                    entry_id = json.nextInt();
                else if(name.equals("event_name"))
                    event_name = json.nextString();
                else if(name.equals("event_venue"))
                    event_venue = json.nextString();
                else if(name.equals("organizer"))
                    organizer = json.nextString();
                else if(name.equals("address"))
                    address = json.nextString();
                else if(name.equals("duration"))
                    duration = json.nextString();
                else if(name.equals("notes"))
                    notes = json.nextString();
                else // to make sure we load the whole stream
                    json.nextString();
            }
            json.endObject();
            //end event struct

            ContentValues cv = new ContentValues();
            // entry_id fills both location_id and location_code, and loc_type is fixed to "event".
            // Example: {"entry_id":12,"event_name":"Expo"} gives location_id 12, location_code 12,
            // location_name "Expo" and empty strings elsewhere.
            cv.put("location_id",entry_id);
            cv.put("location_code",entry_id);
            cv.put("location_name",event_name);
            cv.put("venue",event_venue);
            cv.put("organizer",organizer);
            cv.put("location_address",address);
            cv.put("duration",duration);
            cv.put("notes",notes);
            cv.put("loc_type","event");
            // Keyed by the id as text, so a later object with the same entry_id replaces an
            // earlier one.
            evt_data.put(entry_id+"",cv);
        }
        json.endArray();
        // The database is written only after the whole array has parsed, so a parse error leaves
        // the local table unchanged.
        updateLocalEventsDB(evt_data,helper);
    }

    /**
     * Each downloaded key is updated if it appears in the local events map and inserted otherwise;
     * local rows missing from the download stay as they are.
     */
    private void updateLocalEventsDB(HashMap<String,ContentValues> rem_data, QRphoDBHelper helper) throws Exception
    {
        SQLiteDatabase read_db = helper.getReadableDatabase();
        HashMap<String,ContentValues> local_data = DataSyncMethods.getLocalEventsData(read_db);

        for(String key : rem_data.keySet())
        {
            ContentValues sd = rem_data.get(key);
            if(local_data.containsKey(key)) //update
                helper.updateData("qrpho_location",sd,key);
            else //insert
                helper.insertData("qrpho_location",sd);
        }
    }

    private void notifySystem(String title,String message)
    {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_qp_notif_logo)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // Every notification uses the same NOTIF_ID, so each call replaces the one
                        // shown before it.
                        notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
                    }
                }
        );
    }
    @Override
    public Result doWork() {

        try
        {
            ConnectivityManager con_manage = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo inf = con_manage.getActiveNetworkInfo();
            // Offline, the worker returns failure before touching the database and without any
            // notification.
            if(inf == null || !inf.isConnected())
                return Result.failure();

            QRphoDBHelper sql_db = QRphoDBHelper.getInstance(context);
            downloadEvents(sql_db,QRphoDataSync.SERVER_URL);
        }
        catch (Exception e)
        {
            // Errors are only logged; control falls through, so the finished notification and a
            // success result follow either way.
            ErrorLogger.writeToErrorLog(e.toString());
        }
        Log.e("DL Events Worker:","Events Worker Thread!");
        notifySystem("Download","Events Download finished!");
        return Result.success();
    }
}
