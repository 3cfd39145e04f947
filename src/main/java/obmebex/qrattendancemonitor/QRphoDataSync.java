/*
 * Syncs the device's attendance records with a remote server through HTTPS form POSTs to one
 * admin-ajax endpoint, each picking a server handler with its action field. An upload pass sends
 * every attendance row dated after the stored sync_date in one bulk request, then sends the photo
 * for each row. Only when the rows and all photos are accepted does it post a new sync date and
 * store it locally. The upload pass in executeRunnable runs either as this AsyncTask or as a plain
 * Runnable, while the employee download, settings download and re-upload each start their own
 * anonymous AsyncTask. A pass first fills the instance fields sync_date and img_upload_list, and
 * its later steps read them, so passes on one instance share that state.
 */
package obmebex.qrattendancemonitor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class QRphoDataSync extends AsyncTask<Void,String,Void> implements Runnable {

    public static int SYNC_UPLOAD = 0;
    public static int SYNC_DOWNLOAD = 1;

    /**
     * Static, so it is shared by every instance: onPreExecute sets it and onPostExecute clears it,
     * both on the UI thread. Work started through run() never touches it.
     */
    public static boolean isRunning = false;

    /**
     * Each request appends "wp-admin/admin-ajax.php" to this base, so the value must end with a
     * slash.
     */
    public static String SERVER_URL = "https://sync-server.example/";

    public static File APP_DATA_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    public static File APP_PIC_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath(), "QRPHO");

    /**
     * Bounds the attempts in the upload loops. With 2, a request that keeps failing is sent at
     * most twice before the method gives up.
     */
    private int max_retry = 2;
    /**
     * Gates the message-area updates of the download and re-upload tasks; this task's own
     * onProgressUpdate ignores it.
     */
    private boolean show_messages = false;

    //For UploadSyncTasks
    private String sync_date;
    /**
     * Filled by uploadAttToServerV2 with one entry per row that has a non-empty image path, then
     * walked by the caller's photo loop, so it must be cleared or replaced before each pass.
     */
    private ArrayList<StaffImageUpload> img_upload_list;

    private int selected_location;

    /**
     * Cast to MainActivity whenever a message is shown, so the Activity passed in must be a
     * MainActivity.
     */
    private Activity context;

    /**
     * One photo waiting to be sent, tied to an attendance entry id and a staff id; despite its
     * name, image_url holds a local file path.
     */
    public static class StaffImageUpload {
        private String entry_id;
        private String staff_id;
        private String image_url;
        private String filename;
        private File image_file;
        private boolean for_upload;

        public StaffImageUpload(String id, String staff_id, String img) {
            this.entry_id = id;
            this.staff_id = staff_id;
            this.image_url = img;
            this.filename = null;
            this.image_file = null;
            this.for_upload = true;
        }

        public String getStaffId() { return this.staff_id; }
        public String getEntryId() { return this.entry_id; }
        public String getImageUrl() { return this.image_url; }

        /**
         * Built from the path on first use and cached, so later calls return the same File.
         */
        public File getImageFile() {
            if (this.image_file == null)
                this.image_file = new File(this.image_url);
            return this.image_file;
        }

        /**
         * The last path segment, e.g. "/storage/x/pic1.jpg" gives "pic1.jpg"; the photo upload
         * looks for this name in the private files directory.
         */
        public String getFileName() {
            if (this.filename == null)
                this.filename = getImageFile().getName();
            return this.filename;
        }

        public void setForUpload(boolean for_upload) { this.for_upload = for_upload; }
        public boolean isSetForUpload() { return this.for_upload; }
    }

    /**
     * The list made here is replaced again in onPreExecute when the object runs as an AsyncTask.
     */
    public QRphoDataSync (Activity context) {
        this.context = context;
        this.img_upload_list = new ArrayList<>();
    }

    /**
     * Returns this so it can be chained with setSelectedLocation before execute().
     */
    public QRphoDataSync setShowMessages(boolean show) {
        show_messages = show;
        return this;
    }

    /**
     * Runs the same upload pass with no AsyncTask callbacks: onPreExecute is skipped, so isRunning
     * is unchanged and the list from the constructor or the last run is reused after
     * executeRunnable clears it.
     */
    @Override
    public void run() {
        executeRunnable();
    }

    /**
     * Updates Staff Attendance to QRPho Server
     * */
    private boolean uploadAttToServerV2(Cursor csr) throws IOException, NullPointerException {
        // The cursor's columns must be in the order staff_id, the_date, log_mode, staff_image,
        // loc_id, op_mode, cc, e_id, as the callers' SELECT gives them. An empty cursor returns
        // false, so the caller does not advance the sync date.
        if (csr.getCount() < 1) return false;

        StringBuilder buff = new StringBuilder();
        while(csr.moveToNext()){
            String sid = csr.getString(0);
            String img = csr.getString(3);
            // The device address is looked up again for every row, though each row gets the same
            // value.
            String dev = DeviceInfoSyncWorker.getMacAddress(this.context);

            String cc = csr.getString(6);

            String att_date = csr.getString(1);
            int log_mode = csr.getInt(2);
            int location = csr.getInt(4);
            String op_mode = csr.getString(5);
            File f = new File(img);
            // File.length() is 0 for a missing file, so a row whose image is absent sends a value
            // derived from "0".
            String cc2 = MainActivity.obfuscate((f.length()+"").getBytes());
            String eid = csr.getString(7);

            //Image processing list for thumbnails
            if (img != null && !img.isEmpty())
                this.img_upload_list.add(new StaffImageUpload(eid, sid, img));

            // Every row adds the same set of fields with "[]" names, so all rows go in one
            // request. For example, two rows give two staff_id[] values, matched with the other
            // fields by position; the leading '&' joins each row onto the action field.
            buff.append("&staff_id[]="+sid+"&the_date[]="+att_date+"&log_mode[]="+log_mode+"&staff_image[]="+img+"&loc_id[]="+location+"&device[]="+dev+"&op_mode[]="+op_mode+"&cc1[]="+cc+"&cc2[]="+cc2+"&e_id[]="+eid);
        }

        // Each attempt opens a new connection, because an HttpsURLConnection cannot send a second
        // request after it has read a response.
        int retry_count = 0;
        boolean success;
        do {

            URL server_url = new URL(SERVER_URL + "wp-admin/admin-ajax.php");
            HttpsURLConnection conn = (HttpsURLConnection) server_url.openConnection();

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            bos.write("action=bulk_upload_attendance2" + buff.toString());
            bos.flush();


            // getResponseCode sends the body and waits. An IOException thrown here or while
            // writing is not retried; it goes up to the caller and ends the pass.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // 100 is simply any value at or above max_retry, so the loop ends after a success.
                retry_count = 100;
                success = true;
            }
            else {
                // With max_retry 2, the first failure makes it 1 and the loop tries again; a
                // second failure makes it 2, logs the give-up message and returns false.
                retry_count++;
                if (retry_count >= max_retry)
                    Log.e("Upload Attendance::", "Max Allowed Retry reached. Exiting Upload task.");
                else
                    Log.e("Upload Attendance::", conn.getResponseMessage() +" --> Retrying...");
                success = false;
            }

        } while (retry_count < max_retry);

        return success;
    }

    /**
     * Updates Staff Attendance to QRPho Server
     * */
    private void uploadAttToServer(String sid, String att_date, int log_mode, String img_path, int location, String device, String op_mode, String cc1, String eid) throws IOException, NullPointerException {

        // Single-row form of the upload, with one connection opened before the loop and the cc2
        // value derived from the image file's size as in the bulk version.
        URL server_url = new URL(SERVER_URL+"wp-admin/admin-ajax.php");
        HttpsURLConnection conn = (HttpsURLConnection) server_url.openConnection();

        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        // Because the count starts at 1 and max_retry is 2, the loop body runs once: 200 sets it
        // to 100, any other code sets it to 2, and either ends the loop.
        int retry_count = 1;

        File f = new File(img_path);
        String cc2 = MainActivity.obfuscate((f.length()+"").getBytes());
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        do {

            bos.write("action=upload_attendance&staff_id=" + sid + "&the_date=" + att_date + "&log_mode=" + log_mode + "&staff_image=" + img_path +"&loc_id="+location + "&device="+device + "&op_mode="+op_mode+ "&cc1="+cc1+ "&cc2="+cc2+ "&e_id="+eid);
            bos.flush();

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
                //Success. Set loop condition to exit
                retry_count = 100;
            else {
                retry_count++;
                if (retry_count > max_retry)
                    Log.e("Upload Attendance::", "Max Allowed Retry reached. Exiting Upload task.");
                else
                    Log.e("Upload Attendance::", conn.getResponseMessage() +" --> Retrying...");
            }

        } while (retry_count < max_retry);
    }

    /**
     * Uploads attendance thumbnail image to QRPho Server
     * */
    private boolean uploadAttPhotoCapture(StaffImageUpload siu) throws IOException, NullPointerException {

        // Each attempt opens its own connection and encodes the image again. With max_retry 2, at
        // most two attempts are made before false is returned.
        int retry_count = 0;
        boolean success;
        do {

            URL server_url = new URL(SERVER_URL+"wp-admin/admin-ajax.php");
            HttpsURLConnection conn = (HttpsURLConnection) server_url.openConnection();

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

            String iurl = siu.getImageUrl();
            String sid = siu.getStaffId();
            String eid = siu.getEntryId();

            // If neither this path nor the same name in the private files directory is readable,
            // the method returns true with no request sent: no later run could send the photo, so
            // it does not hold back updateSyncDate.
            File image_file = new File(iurl);
            File image_file2 = new File(this.context.getFilesDir(), image_file.getName());

            // Fall back to the copy in the app's private files directory
            if (!image_file.exists() || !image_file.canRead())
                if (!image_file2.exists() || !image_file2.canRead()) return true;
                else image_file = image_file2;

            // A file that exists but does not decode as a bitmap also returns true, so it cannot
            // hold back the sync date on every later run.
            FileInputStream fis = new FileInputStream(image_file);
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            if (bmp == null) return true;

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);
            // The image is re-encoded as JPEG at quality 100, then Base64. Base64 output contains
            // '+', '/', '=' and, with DEFAULT, line breaks, so it is URL-encoded to survive form
            // encoding; the file name and ids are sent as they are.
            bos.write("image_data="+ URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") +"&file_name="+image_file.getName()+
                    "&action=upload_image_new&staff_id="+sid+"&e_id="+eid);
            bos.flush();

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                retry_count = 100;
                success = true;
            }
            else {
                retry_count++;
                if (retry_count > max_retry)
                    Log.e("Upload Attendance::", "Max Allowed Retry reached. Exiting Upload task.");
                else
                    Log.e("Upload Attendance::", conn.getResponseMessage() +" --> Retrying...");
                success = false;
            }

            // Closing the writer each attempt leaves no stream open when the loop repeats with a
            // new connection.
            bos.close();

        } while (retry_count < max_retry);

        return success;
    }

    /**
     * Returns this for chaining, like setShowMessages.
     */
    public QRphoDataSync setSelectedLocation(int location) {
        selected_location = location;
        return this;
    }

    /**
     * Download Staff details from qrpho server and sync
     * to local database
     * */
    private void downloadEmpData (QRphoDBHelper helper) throws Exception {
        // Keyed by the parsed entry_id, so when the server sends two objects with the same entry
        // id only the later one reaches the database.
        HashMap<Integer, SyncData> rem_data = new HashMap<Integer, SyncData>();
        URL server_url = new URL(SERVER_URL + "wp-admin/admin-ajax.php");
        HttpsURLConnection conn = (HttpsURLConnection) server_url.openConnection();

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        String mac = DeviceInfoSyncWorker.getMacAddress(context);
        String iid = QRphoSettingsObj.getInstance(context).qrphoGetAppSettings("device_install_id");
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        // The device address and stored install id go with the request; the reply is parsed as one
        // JSON array of employee objects.
        bos.write("action=get_employees_new&with_eids=yes&user_mode=include&mac="+mac+"&iid="+iid);
        bos.flush();

        // The code is read only so the request completes; an error status makes getInputStream
        // throw, which ends the download before any row is written.
        conn.getResponseCode();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());

        JsonReader json = new JsonReader(reader);

        json.beginArray();
        while (json.hasNext()) {

            String staff_id = "", staff_name = "",  staff_role = "", last_modify = "", entry_id = "";
            int allow_user_mode = 0, allow_user_log = 1 , emp_status = 1 ;

            json.beginObject();

            while (json.hasNext()) {
                String name = json.nextName();
                if (name.equals("staff_id")) {
                    staff_id = json.nextString();
                }
                else if (name.equals("staff_name")) {
                    staff_name = json.nextString();
                }
                else if (name.equals("staff_role")) {
                    staff_role = json.nextString();
                }
                else if (name.equals("allow_user_mode")) {
                    allow_user_mode = json.nextInt();
                }
                else if (name.equals("allow_user_log")) {
                    allow_user_log = json.nextInt();
                }
                else if (name.equals("entry_id")) {
                    entry_id = json.nextString();
                }
                else if (name.equals("k_ids")) {
                    // The value is consumed and dropped so the reader stays on the next name.
                    json.nextString();
                }
                else if (name.equals("emp_status")) {
                    // emp_status arrives as a string; an empty string keeps the default of 1,
                    // while any other non-numeric text throws and ends the whole download.
                    String tmp_stat = json.nextString();
                    if (!tmp_stat.isEmpty())
                        emp_status = Integer.parseInt(tmp_stat);
                }
                else {
                    // Any key not matched above is read as a string into last_modify, so if
                    // several unknown keys arrive, the last one wins.
                    last_modify = json.nextString();
                }
            }

            json.endObject();

            ContentValues cv=  new ContentValues();
            cv.put("e_id", entry_id);
            cv.put("staff_id", staff_id);
            cv.put("staff_name", staff_name);
            cv.put("staff_role",staff_role);
            cv.put("allow_user_mode",allow_user_mode);
            cv.put("allow_user_log", allow_user_log);
            cv.put("insert_update_time", last_modify);
            cv.put("e_stat", emp_status);

            // An object with no entry_id leaves it as "", and parseInt throws; the whole download
            // stops before updateEmpDB, so nothing from this response is written.
            rem_data.put(Integer.parseInt(entry_id),new SyncData(cv));
        }

        json.endArray();

        updateEmpDB(rem_data, helper);
    }

    /**
     * Sync Local Database employee details with data from Server
     * */
    private void updateEmpDB (HashMap<Integer, SyncData> rem_data, QRphoDBHelper helper) {
        // Each server row is applied in up to three steps, and a step is tried only if the one
        // before it matched nothing. First the helper applies it by e_id; then it updates the row
        // with the same staff_id and staff_name; last it updates by staff_name alone.
        String sname, s_id;
        ContentValues cvs;

        for (Map.Entry<Integer, SyncData> entry : rem_data.entrySet()) {
            boolean success_update;

            Integer entry_id = entry.getKey();
            cvs = entry.getValue().getRowCols();
            sname = cvs.getAsString("staff_name");
            s_id = cvs.getAsString("staff_id");

            try {

                // The ContentValues are fetched from the entry again here; they are the same
                // object as cvs.
                success_update = helper.insertUpdateEmployee(entry.getValue().getRowCols(), "e_id", entry_id+"");
                if (!success_update) {
                    success_update = helper.getWritableDatabase().update("qrpho_employee", cvs, "staff_id=? AND staff_name=?", new String[]{s_id,sname}) > 0;
                }

                if (!success_update) {
                    //Check to see if staff name already exists
                    Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT staff_name FROM qrpho_employee WHERE staff_name=?",new String[]{sname});
                    // The name-only update happens only when exactly one local row has that name,
                    // so a name shared by several employees leaves them all unchanged.
                    if (cursor.getCount() == 1)
                        helper.getWritableDatabase().update("qrpho_employee", cvs, "staff_name=?", new String[]{sname});
                }

            }catch (Exception e){
                // Errors are caught per row, so one bad row is logged and the loop goes on to the
                // rest.
                ErrorLogger.getInstance(context);
                ErrorLogger.writeToErrorLog("Update Employee: "+e);
            }

        }

    }

    /**
     * Download Settings  from qrpho server and sync
     * to local database
     * */
    private void downloadAppSettings (QRphoDBHelper helper) throws Exception {
        // The map keeps one value per key, so a key sent twice keeps only its last value.
        HashMap<String, String> rem_data = new HashMap<String, String>();
        String iid = QRphoSettingsObj.getInstance(context).qrphoGetAppSettings("device_install_id");

        URL server_url = new URL(SERVER_URL + "wp-admin/admin-ajax.php");
        HttpsURLConnection conn = (HttpsURLConnection) server_url.openConnection();
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        bos.write("action=get_app_settings&dev_iid="+iid);
        bos.flush();

        conn.getResponseCode();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());

        JsonReader json = new JsonReader(reader);

        json.beginArray();
        while (json.hasNext()) {

            String key_name = "", key_value = "";

            json.beginObject();

            while (json.hasNext()) {
                String name = json.nextName();
                // Any field other than settings_key is read as the value; an object without
                // settings_key is stored under the empty key.
                if (name.equals("settings_key")) {
                    key_name = json.nextString();
                }
                else {
                    key_value = json.nextString();
                }
            }

            json.endObject();

            // Keys the server does not send are left as they are in the local table, since only
            // the received keys are written.
            rem_data.put(key_name,key_value);
        }

        json.endArray();

        updateLocalAppSettingsDB(rem_data, helper);
        Log.e("Download: ", "App Settings");
    }

    /**
     * Sync Local Database settings table with data from Qrpho server
     * */
    private void updateLocalAppSettingsDB (HashMap<String, String> rem_data, QRphoDBHelper helper) throws Exception {
        ContentValues cv;

        for (Map.Entry<String, String> entry : rem_data.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            cv =  new ContentValues();
            cv.put("settings_key", key);
            cv.put("settings_value", value);
            // Each key is written through helper.replaceData one at a time; a failure throws and
            // skips the keys after it.
            helper.replaceData("qrpho_app_settings", cv);

        }

    }

    /**
     * Download Employee Data from Qrpho Server
     * */
    public void executeEmpDataDownload(){
        // Any exception is only logged, and onPostExecute still shows the finished message
        // afterwards.
        AsyncTask<Void, String, Void> download_task = new AsyncTask<Void, String, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
                    downloadEmpData(helper);
                } catch (Exception e) {
                    // Logged under the tag "ED:" and otherwise dropped.
                    Log.e("ED:", e.toString());
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (show_messages)
                    ((MainActivity)context).updateMessageArea("Employee list download starting.", true);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (show_messages)
                    ((MainActivity)context).updateMessageArea("Employee list download finished!", true);
            }
        };
        download_task.execute();
    }

    /**
     * Download App Settings from the qrpho Server
     * */
    public void executeAppSettingsDownload(){
        // An exception here ends the task with nothing written and no log entry; the finished
        // message is still shown.
        AsyncTask<Void, String, Void> download_task = new AsyncTask<Void, String, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
                    downloadAppSettings(helper);
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (show_messages)
                    ((MainActivity)context).updateMessageArea("App settings download started.", true);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (show_messages)
                    ((MainActivity)context).updateMessageArea("App settings download finished!", true);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (show_messages)
                    ((MainActivity)context).updateMessageArea(values[0], Boolean.parseBoolean(values[1]));
            }
        };
        download_task.execute();
    }

    /**
     * Re-uploads today's attendance records and photos to the server
     * */
    public void executeReUploadEmpAttendance(){
        // Same flow as executeRunnable, but it selects today's rows as well as those not yet synced
        // and has no connectivity check. SQLite's date('now') is the current UTC date.
        AsyncTask<Void, String, Void> upload_task = new AsyncTask<Void, String, Void>(){

            // Runs on the UI thread before doInBackground, so sync_date is set before any upload
            // reads it.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Stamped before the rows are read, so any row recorded during the pass with a
                // later time stays above the new sync date and is sent again next run.
                sync_date = MainActivity.DATETIME_FORMAT.format(TimeKeeper.getTime());
                if (show_messages)
                    ((MainActivity)context).updateMessageArea("Attendance(today) Re-upload started.", true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    QRphoDBHelper helper = QRphoDBHelper.getInstance(context);

                    SQLiteDatabase sqlite = helper.getReadableDatabase();

                    // Cleared here because this task shares the list with the periodic upload on
                    // the same object.
                    img_upload_list.clear();

                    boolean att_uploads = false;
                    boolean pic_uploads = true;

                    // If no sync_date setting exists, the subquery is NULL and the comparison is
                    // never true, so only rows dated today (UTC) are selected.
                    att_uploads = uploadAttToServerV2(sqlite.rawQuery("SELECT staff_id, the_date, log_mode, staff_image, loc_id, op_mode, cc, e_id FROM qrpho_attendance WHERE date(the_date)=date('now') OR datetime(the_date) > " +
                            "(SELECT datetime(settings_value) FROM qrpho_app_settings WHERE settings_key='sync_date')", new String[] {} ));
                    // Photos are sent only after the rows were accepted, because the server ties
                    // each photo to its entry id.
                    if (att_uploads)
                        if (!img_upload_list.isEmpty()) {
                            //Upload Photo Images
                            for (StaffImageUpload siu : img_upload_list)
                                pic_uploads &= uploadAttPhotoCapture(siu);
                        }

                    // The sync date advances only when the rows and every photo that could be sent were accepted.
                    // Otherwise the next run selects the same rows again.
                    if (att_uploads && pic_uploads) { //Report back success to server
                        // Called only when the rows were sent and every photo was accepted or
                        // skipped.
                        updateSyncDate(helper);
                    }

                }
                catch (Exception exc) {
                    // Any exception ends the pass here before updateSyncDate, so the sync date
                    // stays as it was.
                    ErrorLogger.writeToErrorLog("ReUploadAttendance: "+ exc.toString());
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (show_messages)
                    ((MainActivity)context).updateMessageArea(values[0], Boolean.parseBoolean(values[1]));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (show_messages)
                    ((MainActivity)context).updateMessageArea("Attendance(today) Re-upload finished!", true);
            }
        };
        upload_task.execute();
    }

    /**
     * Every upload pass goes through here, from doInBackground or run(), on a background thread.
     * It stamps the time, selects rows newer than the stored sync date, uploads them and their
     * photos, and only then advances the sync date.
     */
    private void executeRunnable() {

        try {
            // Becomes the new sync date if the pass succeeds; taken before the query so rows added
            // during the pass are not skipped.
            sync_date = MainActivity.DATETIME_FORMAT.format(TimeKeeper.getTime());

            // Entries from an earlier pass would otherwise be sent again.
            if (!img_upload_list.isEmpty())
                img_upload_list.clear();

            //Check to see if network is available
            android.net.ConnectivityManager con_manage = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is up, which is why null is
            // checked before isConnected.
            android.net.NetworkInfo inf = con_manage.getActiveNetworkInfo();
            // The SELECT below compares each row's time with the stored sync_date. If that setting
            // is missing, the subquery is NULL and no row matches, so uploadAttToServerV2 returns
            // false and nothing else is sent.
            if (inf!=null && inf.isConnected()) {
                QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
                SQLiteDatabase sqlite = helper.getReadableDatabase();

                boolean att_uploads = false;
                boolean pic_uploads = true;

                // Upload attendance recorded since the last sync date
                att_uploads = uploadAttToServerV2(sqlite.rawQuery("SELECT staff_id, the_date, log_mode, staff_image, loc_id, op_mode, cc, e_id FROM qrpho_attendance WHERE datetime(the_date) > " +
                        "(SELECT datetime(settings_value) FROM qrpho_app_settings WHERE settings_key='sync_date')", new String[] {} ));

                // Photos are sent only after the attendance rows were accepted.
                if (att_uploads)
                    if (!img_upload_list.isEmpty()) {
                        //Upload Photo Images
                        for (StaffImageUpload siu : img_upload_list)
                            pic_uploads &= uploadAttPhotoCapture(siu);
                    }

                if (att_uploads && pic_uploads) { //Report back success to server
                    updateSyncDate(helper);
                }

                Log.e("QRphoDataSync", "F-16");


            }
            else {
                // Posted as a progress update, so it reaches the UI thread through
                // onProgressUpdate.
                publishProgress("You must be connected to the Internet to Sync Data", "true");
            }
        } catch (Exception exc) {
            // Any failure lands here, skipping updateSyncDate, so the same rows are selected again
            // next pass.
            MainActivity.writeToErrorLog(exc.toString());
        }
        finally {
            // Posts an empty message with true after every pass, whatever the outcome.
            publishProgress("", "true");
        }
    }

    /**
     * Sends sync_date to the server first and writes it to the local settings table only on a 200
     * reply. If the server does not accept it, the local value stays old and the next pass sends
     * the same rows again.
     */
    private void updateSyncDate(QRphoDBHelper helper) throws IOException, NullPointerException {

        URL server_url = new URL(SERVER_URL+"wp-admin/admin-ajax.php");
        HttpsURLConnection conn = (HttpsURLConnection) server_url.openConnection();
        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
        // sync_date is sent as the formatted string, with no URL encoding.
        bos.write("action=update_sync_date&settings_value="+sync_date);
        bos.flush();

        // Any status other than 200 leaves the local sync_date unchanged, with no retry and no
        // log.
        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            ContentValues cvs = new ContentValues();
            cvs.put("settings_key", "sync_date");
            cvs.put("settings_value", sync_date);
            helper.replaceData("qrpho_app_settings", cvs);
        }
    }

    /**
     * Runs the upload pass on the AsyncTask's worker thread; executeRunnable catches its own
     * exceptions, so this always returns null.
     */
    @Override
    protected Void doInBackground(Void... params) {

        executeRunnable();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread once the pass has ended, whether it succeeded or not.
        isRunning = false;
    }

    /**
     * Shows every message, without checking show_messages; values[1] is parsed with
     * Boolean.parseBoolean, so only "true" in any case counts as true.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        ((MainActivity)context).updateMessageArea(values[0], Boolean.parseBoolean(values[1]));
    }

    @Override
    protected void onPreExecute() {
        // Set on the UI thread before the background work starts.
        isRunning = true;
        // A new list for each execution, so entries from an earlier run are not sent again.
        this.img_upload_list = new ArrayList<StaffImageUpload>();
        Log.e("UploadAttendance::", "Periodic Upload Attendance");
    }

}
