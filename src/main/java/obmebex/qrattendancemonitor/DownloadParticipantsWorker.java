/*
 * Downloads either the participants of the selected event or the employee list, depending on the
 * configured location, and writes the rows into local tables. doWork checks the network, loads app
 * settings into a field, and looks up app_location among event locations. A match leads to
 * downloadParticipants and updateLocalParticipantsDB; otherwise downloadEmpData parses employees
 * and updateEmpDB stores them row by row. The settings and sql_db fields are filled only inside
 * doWork, so the methods that read them rely on doWork running first. Notifications go to the main
 * looper under one shared id.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DownloadParticipantsWorker extends Worker
{

    private Context context;
    private Handler handler;
    /**
     * Null until doWork assigns the helper; checkAndUpdateLocalEmpDB writes through this field
     * rather than its helper argument.
     */
    private QRphoDBHelper sql_db;
    /**
     * App settings loaded by doWork; downloadEmpData and checkAndUpdateLocalEmpDB read MAC_IDS,
     * device_install_id and qr_entry_id from it.
     */
    private HashMap<String,String> settings;

    public DownloadParticipantsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context,workerParams);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        sql_db = null;
    }

    /**
     * Downloads the registrants of an event and stores them locally.
     * @param helper
     * @param selected_location must be a dynamic and valid location
     * @param SERVER_URL url of the server
     * @param evt_name event name
     * @throws Exception catchable exceptions are thrown
     */
    private void downloadParticipants(QRphoDBHelper helper, int selected_location, String SERVER_URL, String evt_name) throws Exception
    {
        HashMap<String,ContentValues> prt_data = new HashMap<>();
        HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
        conn.setRequestProperty("Connection","Keep-Alive");
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        // Only the event name is URL-encoded, so an event named "Tech Day" is sent as
        // event-name=Tech+Day.
        bos.write("action=get_registrants"+"&event-id="+selected_location+"&event-name="+URLEncoder.encode(evt_name,"UTF-8"));
        bos.flush();
        conn.getResponseCode();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);
        // Nothing is written locally until the whole array parses; any parse error leaves the
        // participant table as it was.
        json.beginArray();
        //start reading registrant struct
        while(json.hasNext())
        {
            // Defaults for absent fields, so every row carries every column and a missing entry_id
            // gives usr_id 0.
            int entry_id = 0;
            String firstname = "";
            String middlename = "";
            String lastname = "";
            String ID = "";
            String birthdate = "";
            String gender = "";
            String address1 = "";
            String address2 = "";
            String state = "";
            String country = "";
            String company = "";
            String position  = "";
            String mobile = "";
            String email = "";
            String notes = "";

            json.beginObject();
            while(json.hasNext())
            {
                String name = json.nextName();
                // Unknown fields are consumed with nextString to keep the reader aligned. That
                // works for strings and numbers, and any other value type throws.
                if(name.equals("entry_id"))
                    entry_id = json.nextInt();
                else if(name.equals("firstname"))
                    firstname = json.nextString();
                else if(name.equals("middlename"))
                    middlename = json.nextString();
                else if(name.equals("lastname"))
                    lastname = json.nextString();
                else if(name.equals("ID"))
                    ID = json.nextString();
                else if(name.equals("birthdate"))
                    birthdate = json.nextString();
                else if(name.equals("gender"))
                    gender = json.nextString();
                else if(name.equals("address1"))
                    address1 = json.nextString();
                else if(name.equals("address2"))
                    address2 = json.nextString();
                else if(name.equals("state"))
                    state = json.nextString();
                else if(name.equals("country"))
                    country = json.nextString();
                else if(name.equals("company"))
                    company = json.nextString();
                else if(name.equals("position"))
                    position = json.nextString();
                else if(name.equals("mobile"))
                    mobile = json.nextString();
                else if(name.equals("email"))
                    email = json.nextString();
                else if(name.equals("notes"))
                    notes = json.nextString();
                else // to make sure we load the whole stream
                    json.nextString();
            }
            json.endObject();
            //end registrant struct

            ContentValues cv = new ContentValues();
            // Server names are renamed to local columns: ID becomes id_no, mobile becomes phone,
            // address1 becomes address and birthdate becomes birthday.
            cv.put("usr_id",entry_id);
            cv.put("firstname",firstname);
            cv.put("middlename",middlename);
            cv.put("lastname",lastname);
            cv.put("id_no",ID);
            cv.put("phone",mobile);
            cv.put("address",address1);
            cv.put("address2",address2);
            cv.put("state",state);
            cv.put("country",country);
            cv.put("company",company);
            cv.put("notes",notes);
            cv.put("birthday",birthdate);
            cv.put("gender",gender);
            cv.put("position",position);
            cv.put("email",email);
            // The update time is always stored as an empty string for participants.
            cv.put("insert_update_time","");
            // Keyed by the id as text; a repeated entry_id keeps only the last object.
            prt_data.put(entry_id+"",cv);
        }
        json.endArray();
        updateLocalParticipantsDB(prt_data,helper);
    }

    private void downloadEmpData(QRphoDBHelper helper, String SERVER_URL) throws Exception
    {
        HashMap<Integer,SyncData> rem_data = new HashMap<>();


        HttpsURLConnection conn = (HttpsURLConnection) new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
        conn.setRequestProperty("Connection","Keep-Alive");
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Both values are joined into the body unencoded, and a missing setting is sent as the
        // text "null" by string concatenation.
        String MAC = settings.get("MAC_IDS");
        String iid = settings.get("device_install_id");

        //get all employees (registered, including unregistered)
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        bos.write("action=get_employees_new"+"&with_eids=yes&user_mode=include&mac="+MAC+"&iid="+iid);
        bos.flush();
        conn.getResponseCode();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        JsonReader json = new JsonReader(reader);
        json.beginArray();
        while(json.hasNext())
        {
            // initialising fields
            String entry_id = "";
            String staff_id = "";
            String staff_name = "";
            String staff_role = "";
            // Defaults when a field is absent: status 1, user mode 0, user log 1.
            int emp_status = 1;
            String last_modify = "";
            int allow_user_mode = 0, allow_user_log = 1;

            json.beginObject();
            while(json.hasNext())
            {
                String name = json.nextName();
                // Known fields are parsed by type; emp_status arrives as a string and is parsed to
                // an int, which throws on non-numeric text. k_ids is read and discarded. Every
                // other field's string goes to last_modify, so with several unknown fields the
                // last one wins.
                if(name.equals("staff_id"))
                    staff_id = json.nextString();
                else if(name.equals("staff_name"))
                    staff_name = json.nextString();
                else if(name.equals("staff_role"))
                    staff_role = json.nextString();
                else if(name.equals("allow_user_mode"))
                    allow_user_mode = json.nextInt();
                else if(name.equals("allow_user_log"))
                    allow_user_log = json.nextInt();
                else if(name.equals("entry_id"))
                    entry_id = json.nextString();
                else if(name.equals("k_ids"))
                    json.nextString();
                else if(name.equals("emp_status"))
                    emp_status = Integer.parseInt(json.nextString());
                else //lastly, the date last modified
                    last_modify = json.nextString();

                Log.e("DownloadEmployees:",name );
            }
            json.endObject();


            ContentValues cv = new ContentValues();
            cv.put("e_id",entry_id);
            cv.put("staff_id",staff_id);
            cv.put("staff_name",staff_name);
            cv.put("staff_role",staff_role);
            cv.put("allow_user_mode",allow_user_mode);
            cv.put("allow_user_log",allow_user_log);
            cv.put("insert_update_time",last_modify);
            cv.put("e_stat",emp_status);
            // The map key is the entry id as an int. An object without entry_id leaves it as "",
            // so parseInt throws and the whole employee download aborts to doWork's failure path.
            rem_data.put(Integer.parseInt(entry_id),new SyncData(cv));


        }
        json.endArray();
        // Runs only after the full array is parsed, so a parse error writes nothing.
        updateEmpDB(rem_data,helper);
    }

    /**
     * Tries three matches in turn for each employee. First insertUpdateEmployee keyed by e_id; if
     * that reports false, an update where both staff_id and staff_name match. Last, an update by
     * staff_name alone, but only when exactly one local row has that name, so two rows both named
     * "A. Cruz" are left untouched. An exception on one employee is logged and the loop moves on
     * to the next.
     */
    private void updateEmpDB(HashMap<Integer, SyncData> rem_data, QRphoDBHelper helper) {

        for (Map.Entry<Integer, SyncData> map : rem_data.entrySet()) {
            int entry_id = map.getKey();

            ContentValues cvs = map.getValue().getRowCols();

            //fetch column values for this Employee Data (staff_name, staff_id)
            String sname = cvs.getAsString("staff_name");
            String s_id = cvs.getAsString("staff_id");


            try {
                boolean success_update = helper.insertUpdateEmployee(map.getValue().getRowCols(), "e_id", "" + entry_id);
                if (!success_update) {
                    success_update = (helper.getWritableDatabase().update("qrpho_employee", cvs, "staff_id=? AND staff_name=?", new String[]{s_id, sname}) > 0);
                }
                if (!success_update) {
                    Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT staff_name FROM qrpho_employee WHERE staff_name=?", new String[]{sname});
                    // Exactly one match is required, so a name shared by several rows never
                    // overwrites more than one employee.
                    if (cursor.getCount() == 1) {
                        helper.getWritableDatabase().update("qrpho_employee", cvs, "staff_name=?", new String[]{sname});
                    }
                }
            } catch (Exception e) {
                ErrorLogger.getInstance(context);
                ErrorLogger.writeToErrorLog("Update Employee: " + e);
            }
        }
    }

    /**
     * Inserts or updates the downloaded participants in the local database.
     * @param rem_data remote sync data
     * @param helper DB mgr
     * @throws Exception catchable exceptions are thrown
     */
    private void updateLocalParticipantsDB(HashMap<String,ContentValues> rem_data, QRphoDBHelper helper) throws Exception
    {
        SQLiteDatabase read_db = helper.getReadableDatabase();
        HashMap<String,ContentValues> local_data = DataSyncMethods.getLocalParticipantsData(read_db);

        for(String key : rem_data.keySet())
        {
            ContentValues sd = rem_data.get(key);
            if(local_data.containsKey(key)) //update
                helper.updateData("qrpho_msc_user",sd,key);
            else //insert
                helper.insertData("qrpho_msc_user",sd);
        }
    }

    /**
     * Matches each remote employee to a local row, first by QR ids and then by e_id, and updates
     * or inserts accordingly. In user mode it also records the staff_id of the employee whose e_id
     * equals qr_entry_id as op_mode_id.
     */
    private void checkAndUpdateLocalEmpDB(HashMap<String,SyncData> rem_data, QRphoDBHelper helper) throws Exception
    {
        SQLiteDatabase read_db = helper.getReadableDatabase();
        HashMap<String,SyncData> local_data = DataSyncMethods.getLocalEmpData(read_db);

        String um_qrid = settings.get("qr_entry_id");

        for(String key : rem_data.keySet())
        {
            //update by qrid
            SyncData sd = IDSyncDataMapper.extractSyncData(key.split(","),local_data);

            String rem_data_eid = rem_data.get(key).getRowCols().getAsString("e_id");

            if(sd == null)
            {
                //try to update by entry id
                sd = IDSyncDataMapper.extractSyncData(rem_data.get(key).getRowCols().getAsString("e_id"),local_data);
                // Neither a QR id nor the e_id matched a local row, so the remote row is inserted.
                if(sd == null) //first sync
                    helper.insertData("qrpho_employee",rem_data.get(key).getRowCols());
                else {
                    //update by entry id
                    String local_e_id = sd.getRowCols().getAsString("e_id");
                    helper.updateEmployee(rem_data.get(key).getRowCols(), "e_id", local_e_id);
                }
            }
            else
            {
                //update by qrid
                helper.updateData("qrpho_employee",rem_data.get(key).getRowCols(),sd.getRowCols().getAsString("rowid"));
            }

            // OP_MODE is compared first, so qr_entry_id is read only in user mode, where the
            // setting must exist or equals throws.
            if(MainActivity.OP_MODE.equals("user_mode") && um_qrid.equals(rem_data_eid))
            {
                ContentValues cv = new ContentValues();
                cv.put("settings_key","op_mode_id");
                cv.put("settings_value",rem_data.get(key).getRowCols().getAsString("staff_id"));
                sql_db.replaceData("qrpho_app_settings",cv);
            }
        }
    }

    // currently does nothing
    private void updateEmployeeDataViaEntryID(HashMap<String, SyncData> rem_data)
    {

        for(SyncData data : rem_data.values())
        {
        }
    }

    private void notifySystem(String title,String message)
    {
        handler.post(()->{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_qp_notif_logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
        });
    }
    @Override
    public Result doWork() {

        String evt = "";
        String part = "Employees"; // default text

        try
        {
            ConnectivityManager con_manage = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo inf = con_manage.getActiveNetworkInfo();
            // Unlike the other download workers, an offline run warns the user and asks
            // WorkManager to retry instead of failing.
            if(inf == null || !inf.isConnected()) {
                notifySystem("Warning!", "You must be connected to the Internet for auto-download to work.");
                return Result.retry();
            }
            notifySystem(part+" List Download Task","Employee list download task starting.");
            sql_db = QRphoDBHelper.getInstance(context);
            settings = sql_db.loadAppSettings();
            // The server address comes from the stored app settings here, not from
            // QRphoDataSync.SERVER_URL.
            String SERVER_URL = settings.get("SERVER_URL");

            // Only an event location selects participants mode; a missing app_location or an
            // office location downloads employees. A non-numeric value throws and is logged below.
            int selected_location = Integer.parseInt((settings.get("app_location") == null) ? "0":settings.get("app_location"));
            // Only rows with loc_type 'event' match, so an office location or app_location 0 finds
            // no row and falls through to the employee download.
            String query = "SELECT location_name FROM qrpho_location WHERE location_id=? AND loc_type='event'";
            Cursor csr = sql_db.getReadableDatabase().rawQuery(query, new String[]{selected_location + ""});
            //return event name
            if(csr.moveToNext()) {
                // part is set before the download, so the finally notification names Participants
                // even when that download fails.
                part = "Participants";
                // The stored event name is trimmed before it is sent to the server.
                evt = csr.getString(0).trim();
                downloadParticipants(sql_db, selected_location, SERVER_URL, evt);
            }
            else
                downloadEmpData(sql_db, SERVER_URL);
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance(context);
            ErrorLogger.writeToErrorLog("DownloadEmployees: "+e.toString());
            return Result.failure();
        }
        finally
        {
            // Runs even after an error. Every notification here shares NOTIF_ID, so the one at the
            // end, sent only after a download without error, replaces this one.
            notifySystem(part+" List Download Task","Employee list download task finished!");
        }
        Log.e("DL "+part+" Worker:", part + " Worker Thread!");
        notifySystem("Download",part+" Download finished!");
        return Result.success();
    }


    /**
     * Looks up SyncData entries by QR ids or by entry id.
     */
    public static class IDSyncDataMapper
    {
        /**
         * Returns the entry for the first id in array order found as a key; null for an empty
         * array or no match.
         */
        public static SyncData extractSyncData(String ids[], HashMap<String, SyncData> source)
        {
            for(String s : ids)
            {
                if(source.containsKey(s))
                    return source.get(s);
            }
            return null;
        }

        /**
         * Linear scan over the values comparing e_id, skipping rows without one. If several rows
         * share an e_id, which one is returned depends on HashMap iteration order.
         */
        public static SyncData extractSyncData(String eid, HashMap<String, SyncData> source)
        {
            for(SyncData d : source.values())
            {
                String row_eid = d.getRowCols().getAsString("e_id");
                if(row_eid != null && row_eid.equals(eid))
                    return d;
            }
            return null;
        }
        /**
         * A non-null eid decides the lookup alone; the ids are never tried, even when the eid
         * finds nothing.
         */
        public static SyncData extractSyncData(String ids[],String eid, HashMap<String, SyncData> source)
        {
            //prefer lookup by entry id when it is given
            if(eid!=null)
                return extractSyncData(eid,source);
            else
                return extractSyncData(ids,source);
        }
    }
}
