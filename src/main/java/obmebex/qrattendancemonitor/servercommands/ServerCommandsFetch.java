/*
 * Background worker that polls the server for commands pending for this device, runs them, and
 * reschedules itself. doWork reads the server URL and install id from the app settings.
 * fetchCommands posts them with the device MAC address and parses the JSON reply into the commands
 * list. Only on HTTP 200 with at least one command does doWork send a receipt and call each
 * command's executeCommand, whose callback then posts a completion notice for that command id.
 * Progress text gathers in execution_logs and is written as one event. The worker then re-enqueues
 * itself to run again after 17 minutes.
 */
package obmebex.qrattendancemonitor.servercommands;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import obmebex.qrattendancemonitor.AppEventTypes;
import obmebex.qrattendancemonitor.DeviceInfoSyncWorker;
import obmebex.qrattendancemonitor.EventLogger;
import obmebex.qrattendancemonitor.QRphoDBHelper;

public class ServerCommandsFetch extends Worker {

    public static final String TAG = "ServerCommandsFetch";

    private Context context;
    private Handler handler;
    /**
     * Filled by fetchCommands and read by sendConfirmReceipt and doWork; each worker instance
     * starts with an empty list.
     */
    private ArrayList<ServerCommands> commands;
    /**
     * Holds progress lines ending in "\r\n". Lines that command callbacks append after doWork
     * writes the event are not part of that event.
     */
    private StringBuilder execution_logs;

    public ServerCommandsFetch(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        commands = new ArrayList<>();
        execution_logs = new StringBuilder();
    }

    /**
     * Returns the HTTP status, or 0 when the connection fails before a status is read.
     */
    private int fetchCommands(String SERVER_URL, String iid, String mac_id) {

        int response = 0;

        execution_logs.append("Fetching commands from server.\r\n");
        try {
            // The path is appended directly, so SERVER_URL must end with a slash and use https,
            // since the connection is cast to HttpsURLConnection. A null SERVER_URL yields
            // "nullwp-admin/...", which throws MalformedURLException and returns 0.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            // The form body is the action name plus mac_id and iid, joined as given.
            bos.write("action=check_pending_execution_commands&mac_id=" + mac_id + "&iid=" + iid);
            bos.flush();

            // The status is read before the body. For an error status, getInputStream throws
            // IOException, so the catch returns that status (for example 500) with no commands
            // added.
            response = conn.getResponseCode();
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());

            JsonReader json = new JsonReader(reader);
            // Expects a top-level array of objects. Malformed JSON throws IOException, which is
            // caught below, and any commands already added are kept.
            json.beginArray();

            while (json.hasNext()) {
                // Missing or null fields stay "", except log_type, which defaults to "event" when
                // absent or null. Other fields are skipped.
                String id = "", nm = "", slug = "", date_from = "", date_to = "", log_type = "event";

                json.beginObject();
                while(json.hasNext()) {
                    String name = json.nextName();
                    if (json.peek() == JsonToken.NULL) {
                        json.skipValue();

                    } else if (name.equals("id")) {
                        id = json.nextString();

                    } else if (name.equals("name")) {
                        nm = json.nextString();

                    } else if (name.equals("slug")) {
                        slug = json.nextString();
                    }
                    else if (name.equals("date_from")) {
                        date_from = json.nextString();
                    }
                    else if(name.equals("date_to")) {
                        date_to = json.nextString();
                    }
                    else if(name.equals("log_type")) {
                        log_type = json.nextString();
                    }
                    else {
                        json.skipValue();
                    }
                }
                json.endObject();

                // Unknown slugs are dropped, so they are neither confirmed nor executed.
                if (slug.equals("upload_attendance")) {
                    commands.add(new UploadAttendanceCommand(id, nm, slug, date_from, date_to));
                }
                else if (slug.equals("check_missing_images")) {
                    commands.add(new ImageCheckCommand(id, nm, slug));
                }
                else if (slug.equals("upload_device_info")) {
                    commands.add(new DeviceInfoSyncCommand(id, nm, slug));
                }
                else if (slug.equals("upload_device_logs")) {
                    // log_type is empty only when the server sends "" explicitly, because absence
                    // or null keeps "event". In that case two commands sharing one id are queued,
                    // one for event logs and one for error logs.
                    if (log_type.isEmpty()) {
                        commands.add(new UploadDeviceLogsCommand(id, nm, slug, date_from, date_to, "event"));
                        commands.add(new UploadDeviceLogsCommand(id, nm, slug, date_from, date_to, "error"));
                    }
                    else {
                        commands.add(new UploadDeviceLogsCommand(id, nm, slug, date_from, date_to, log_type));
                    }
                }
            }
            json.endArray();

        } catch (IOException e) {
            // Network or parse errors leave the last response code as the result
        }

        return response;
    }

    /**
     * Confirms every queued command in one POST and returns the status, or 0 on failure. For ids 5
     * and 7, the body is
     * "action=confirm_receipt_execution_commands&cid[]=5&mac_id[]=M&iid[]=I&cid[]=7&mac_id[]=M&iid[]=I".
     */
    private int sendConfirmReceipt(String SERVER_URL, String iid, String mac_id) {

        int response = 0;

        execution_logs.append("Sending confirm receipt.\r\n");
        StringBuilder builder = new StringBuilder("action=confirm_receipt_execution_commands");
        for (ServerCommands c : commands) {
            builder.append("&cid[]=" + c.getCommandId()).append("&mac_id[]=" + mac_id).append("&iid[]=" + iid);
        }

        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            bos.write(builder.toString());
            bos.flush();

            // Only the status is read, which completes the request; the response body is left
            // unread.
            response = conn.getResponseCode();
        } catch (IOException e) {
        }

        return response;
    }

    @NonNull
    @Override
    public Result doWork() {

        int response;
        execution_logs.append("Server Commands Fetch Worker started.\r\n");

        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        HashMap<String, String> settings = helper.loadAppSettings();
        // Settings come from the local database. A missing key gives null, which leads
        // fetchCommands to return 0.
        String SERVER_URL = settings.get("SERVER_URL");

        String iid = settings.get("device_install_id");
        String mac_id = DeviceInfoSyncWorker.getMacAddress(context);

        // Any status other than 200, including 0 from a failed connection, skips receipt and
        // execution, but the worker still logs and reschedules.
        if((response = fetchCommands(SERVER_URL, iid, mac_id)) == HttpURLConnection.HTTP_OK) {

            if (!commands.isEmpty()) {

                // The receipt is sent before any command runs, and its result is not checked, so
                // commands execute even if the receipt fails.
                sendConfirmReceipt(SERVER_URL, iid, mac_id);

                for (ServerCommands sc : commands) {
                    execution_logs.append("Executing Command ").append(sc.getCommandName()).append(".\r\n");

                    // Report completion to the server once the command's work has been enqueued
                    sc.executeCommand(context, () -> {

                        // Runs on the command's executor thread, possibly after doWork has
                        // returned. sc is captured per iteration, so each notice carries its own
                        // command id; the split log command sends two notices with the same id.
                        execution_logs.append("Sending Completed status.\r\n");
                        try {
                            HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
                            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                            conn.setRequestProperty("Connection", "Keep-Alive");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            conn.setDoInput(true);

                            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
                            bos.write("action=command_execution_completed&mac_id=" + mac_id + "&iid=" + iid + "&cid=" + sc.getCommandId());
                            bos.flush();

                            // Reading the status makes the request complete. The value is
                            // discarded and IOExceptions are ignored.
                            conn.getResponseCode();
                        } catch (IOException e) {
                        }
                    });
                }
            }
        }

        execution_logs.append("Server Commands Fetch finished.\r\n");
        // Written once per run, so only text appended before this point is stored.
        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.COMMANDS_FETCH, execution_logs.toString());

        // Re-enqueued on every run, whatever the outcome, under one unique name with REPLACE, so
        // only the newest scheduled follow-up remains. It has no network constraint, so an offline
        // run just fails its fetch and schedules the next one.
        WorkManager.getInstance(context).enqueueUniqueWork("fetch-server-commands",
                ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(ServerCommandsFetch.class)
                        .setInitialDelay(17, TimeUnit.MINUTES)
                        .build());

        // Always reports success, so WorkManager never retries. Failures appear only in the logged
        // text.
        return Result.success();
    }
}
