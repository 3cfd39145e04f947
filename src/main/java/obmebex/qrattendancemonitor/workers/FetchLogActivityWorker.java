/*
 * Fetches log entries from the server for the eid, selection and date given as input, and returns
 * them grouped by calendar day as WorkManager output Data. doWork passes the inputs to
 * fetchLogData, which posts them to the admin-ajax endpoint and streams the JSON response. Each
 * log_data entry's the_date and log_mode go to DateGroupedLogDataContainer, which buckets them by
 * their yyyy-MM-dd day. doWork then copies every day bucket into the output as a string array
 * keyed by that day.
 */
package obmebex.qrattendancemonitor.workers;

import android.content.Context;
import android.util.JsonReader;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import obmebex.qrattendancemonitor.QRphoDataSync;

public class FetchLogActivityWorker extends Worker {
    public static final String TAG = "FetchLogActivityWorker";
    private String server_url;
    private StringBuilder execution_logs;
    /**
     * Full-timestamp format used by the inner container to parse each the_date before it is
     * re-keyed by day.
     */
    private SimpleDateFormat form;
    private Context context;
    private Data.Builder resp_data_builder;
    /**
     * Filled during fetchLogData and read once by doWork; both run within the same doWork call.
     */
    private DateGroupedLogDataContainer grouped_logs;
    public FetchLogActivityWorker(Context context, WorkerParameters workerParams){
        super(context, workerParams);
        this.context = context;
        execution_logs = new StringBuilder();
        resp_data_builder = new Data.Builder();
        form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        grouped_logs = new DateGroupedLogDataContainer();
    }

    /**
     * A non-static inner class, so addData can use the outer form field to parse timestamps.
     */
    private class DateGroupedLogDataContainer {
        private SimpleDateFormat fmt;
        private HashMap<String, ArrayList<String>> container;

        public DateGroupedLogDataContainer(){
            fmt = new SimpleDateFormat("yyyy-MM-dd");
            container = new HashMap<>();
        }

        /**
         * A the_date with a time part is keyed by its date part, and the stored value is the
         * original string plus "xx" plus the mode. For example, a timestamp with mode "1" is
         * stored as that timestamp followed by "xx1". Strings that fail to parse, including the ""
         * left when an entry lacks the_date, are dropped silently. SimpleDateFormat is lenient by
         * default, so out-of-range fields roll over.
         */
        public void addData(String log, String mode){
            try {
                Date dt = form.parse(log);
                String fmd = fmt.format(dt);
                if(!container.containsKey(fmd))
                    container.put(fmd, new ArrayList<>());
                container.get(fmd).add(log + "xx" + mode);
            } catch (ParseException e) {
            }
        }

        /**
         * The key must already be in the container; doWork only passes keys taken from its keySet.
         * Values are copied in the order they were added.
         */
        public String[] toStringArray(String key){
            int sz = container.get(key).size();
            String[] str = new String[sz];
            for(int i = 0; i < sz; i++){
                str[i] = container.get(key).get(i);
            }
            return str;
        }
    }

    /**
     * Fills grouped_logs from the server response. Any IOException ends parsing, keeps whatever
     * entries were already added and returns false.
     */
    private boolean fetchLogData(String eid, String selection, String date){
        try {
            HttpsURLConnection conn;
            URL url = new URL(server_url + "wp-admin/admin-ajax.php");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            // The values are concatenated as given, so a null input appears in the body as the
            // text "null".
            bos.write("action=app_get_log_data&e_id="+eid+"&selection="+selection+"&date="+date);
            bos.flush();
            // The status is not checked here. For error statuses getInputStream throws an
            // IOException, which ends the fetch with false.
            conn.getResponseCode();
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader json = new JsonReader(reader);
            json.beginObject();
            String name;
            boolean upload_status = false;
            while (json.hasNext()) {
                name = json.nextName();
                if (name.equals("status")) {
                    upload_status = json.nextBoolean();
                } else if (name.equals("message")) {
                    json.nextString();
                }
                else if(name.equals("log_data")){
                    // log_data must be an array of objects. the_date and log_mode are reset for
                    // each entry so that values do not carry over, and any other field is skipped.
                    json.beginArray();
                    String the_date, log_mode;
                    while(json.hasNext()){
                        json.beginObject();
                        the_date = "";
                        log_mode = "";
                        String field;
                        while(json.hasNext()){
                            field = json.nextName();
                            if(field.equals("the_date")){
                                the_date = json.nextString();
                            }
                            else if(field.equals("log_mode")){
                                // JsonReader.nextString also accepts a JSON number and returns it
                                // as text, so a numeric log_mode is kept as a string.
                                log_mode = json.nextString();
                            }
                            else{
                                json.skipValue();
                            }
                        }
                        // Passed to the container before endObject. Entries without a parseable
                        // the_date are discarded there.
                        grouped_logs.addData(the_date, log_mode);
                        json.endObject();
                    }

                    json.endArray();
                }
            }
            json.endObject();
        }catch(IOException io){ return false; }
        return true;
    }

    @Override
    public Result doWork() {
        // The server URL comes from the static QRphoDataSync.SERVER_URL and must end with a slash,
        // because the path is appended directly.
        server_url = QRphoDataSync.SERVER_URL;
        Data input_data = getInputData();
        String eid = input_data.getString("eid");
        String selection = input_data.getString("selection");
        String date = input_data.getString("date");
        boolean fetched = fetchLogData(eid, selection, date);
        // Each day becomes one output key, so two entries on the same day produce a single key
        // holding a two-element array.
        for(String key : grouped_logs.container.keySet())
            resp_data_builder.putStringArray(key, grouped_logs.toStringArray(key));
        // A failed fetch returns failure, with the days read before the error.
        return fetched ? Result.success(resp_data_builder.build()) : Result.failure(resp_data_builder.build());
    }
}
