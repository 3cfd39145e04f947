package obmebex.qrattendancemonitor.updates;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.DeviceInfoSyncWorker;
import obmebex.qrattendancemonitor.ErrorLogger;
import obmebex.qrattendancemonitor.MainActivity;
import obmebex.qrattendancemonitor.QRphoDBHelper;
import obmebex.qrattendancemonitor.QRphoDataSync;
import obmebex.qrattendancemonitor.TimeKeeper;

public class DBUpdatesScript {
    /**
     * Stored by the constructor; none of the schema steps read it.
     */
    private Context context;
    /**
     * The database every step runs against; only closeDatabase closes it from this class.
     */
    private SQLiteDatabase db;
    /**
     * Failure messages in the order the steps ran, each prefixed with its step name; the worker
     * reads this list directly to build the upload.
     */
    private ArrayList<String> errors;

    /**
     * All schema work happens during construction, so by the time the object exists every step has
     * been attempted and callers only read show_errors. The database must be open and writable,
     * since every step executes DDL.
     */
    public DBUpdatesScript(Context ctx, SQLiteDatabase qdb){
        this.context = ctx;
        this.db = qdb;
        errors = new ArrayList<String>();

        //EXECUTE THESE ALWAYS IF MISSING

        try {
            // The log tables are created before any upgrade step so that V16 and V19, which add
            // upload_stat, find them; a table created here already has upload_stat.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_error_logs (the_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, error_message TEXT NOT NULL, upload_stat INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_event_logs (event_id INTEGER PRIMARY KEY AUTOINCREMENT, event_time TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, event_type TEXT, event_message TEXT, upload_stat INTEGER NOT NULL DEFAULT 0)");
        }catch (SQLiteException exc){
            // Recorded but not rethrown, so runUpdates still runs.
            errors.add("Creating tables Error Logs and Event Logs -> "+exc.toString());
        }

        runUpdates();
    }

    /** True when a PRAGMA table_info cursor has a row naming the column. */
    private static boolean hasColumn(Cursor info, String column){
        int name = info.getColumnIndex("name");
        // Rewinds before scanning so one cursor can be checked several times, as upgradeDBV6 does
        // for three columns.
        info.moveToPosition(-1);
        while(info.moveToNext()){
            if(column.equals(info.getString(name))) return true;
        }
        return false;
    }

    /**
     * Closes the database handed to the constructor; no step on this object can run afterwards.
     */
    public void closeDatabase(){
        db.close();
    }

    /**
     * Order matters: the attendance rebuild in V13 copies op_mode, cc, loc_id and pic_upload_tag,
     * so V4, V7, V8 and V12 must add them first, and the V16 and V19 rebuilds copy app_version
     * from V14. A rebuild drops any attendance column it does not list, so e_id and gps, added by
     * V17 and V20, come after every rebuild step.
     */
    private void runUpdates(){
        upgradeDBV4(); //adds location and msc user tables if not available, and loc_id col to att table
        upgradeDBV5(); //creates location and msc user tables
        upgradeDBV6(); //adds address2, state, country columns to qrpho_msc_user table
        upgradeDBV7(); //adds op_mode col to qr_pho att table
        upgradeDBV8(); //adds allow_user_mode to qr_pho emp table, cc to att table
        upgradeDBV9(); //adds allow_user_log to qr_pho emp table
        upgradeDBV10(); //adds location_name_full column to location
        upgradeDBV11();
        upgradeDBV12(); //adds e_id to emp table, pic_upload_tag column to att table
        upgradeDBV13(); //creates qrpho_missed_immediate_uploads and rebuilds att table with att_id
        upgradeDBV14(); //upgrade att adding app_version col
        upgradeDBV15();
        upgradeDBV16(); //create att_id, and others
        upgradeDBV17(); //add e_id to att table
        upgradeDBV18(); //add e_stat to emp table
        upgradeDBV19(); //check missing stuff
        upgradeDBV20(); //adds gps column to attendance, non_restricted to emp table
        upgradeDBV21(); //add entry_id to location table
        upgradeDBV22(); //add qrpho_app_notifications table
        upgradeDBV23(); //add created column to app notifications
    }

    public void upgradeDBV4(){
        // The cursor is opened outside the try, so an exception from rawQuery leaves this method
        // instead of being added to errors.
        Cursor c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[] {});
        try {
            // qrpho_msc_user is created here already including address2, state and country, so V6
            // finds them present; a table that already existed keeps its old columns until V6 adds
            // them.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_location (location_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL UNIQUE, location_name TEXT NOT NULL, venue TEXT, organizer TEXT, duration TEXT, location_address TEXT, notes TEXT, loc_type TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_msc_user (usr_id INTEGER PRIMARY KEY AUTOINCREMENT, firstname TEXT NOT NULL, middlename TEXT, lastname TEXT NOT NULL, type TEXT, id_no TEXT NOT NULL, id_type TEXT, birthday TEXT, gender TEXT, address TEXT, company TEXT, position TEXT, phone TEXT, email TEXT, notes TEXT, address2 TEXT, state TEXT, country TEXT, insert_update_time TEXT NOT NULL)");
            // ON UPDATE CASCADE carries user and location id changes into this link table when
            // SQLite foreign keys are enabled.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_msc_user_reg_locations (usr INTEGER REFERENCES qrpho_msc_user(usr_id) ON UPDATE CASCADE, loc_id INTEGER REFERENCES qrpho_location(location_id) ON UPDATE CASCADE ,to_visit TEXT NOT NULL, purpose TEXT NOT NULL, insert_update_time TEXT NOT NULL)");
            if(!hasColumn(c, "loc_id")){
                // SQLite accepts a REFERENCES clause on an added column here because the new
                // column defaults to NULL.
                db.execSQL("ALTER TABLE qrpho_attendance ADD loc_id INTEGER REFERENCES qrpho_location(location_id) ON UPDATE CASCADE");
            }
        }catch (SQLiteException exc){
            errors.add("UpgradeDBV4 -> "+exc.toString());
        }finally {
            if(c!=null) {
                c.close();
            }
        }
    }


    public void upgradeDBV5(){
        try {
            // Repeats V4's CREATE statements; IF NOT EXISTS makes them no-ops once V4 succeeded,
            // so they only take effect when V4's statements failed.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_location (location_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL UNIQUE, location_name TEXT NOT NULL, venue TEXT, organizer TEXT, duration TEXT, location_address TEXT, notes TEXT, loc_type TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_msc_user (usr_id INTEGER PRIMARY KEY AUTOINCREMENT, firstname TEXT NOT NULL, middlename TEXT, lastname TEXT NOT NULL, type TEXT, id_no TEXT NOT NULL, id_type TEXT, birthday TEXT, gender TEXT, address TEXT, company TEXT, position TEXT, phone TEXT, email TEXT, notes TEXT, insert_update_time TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_msc_user_reg_locations (usr INTEGER REFERENCES qrpho_msc_user(usr_id) ON UPDATE CASCADE, loc_id INTEGER REFERENCES qrpho_location(location_id) ON UPDATE CASCADE ,to_visit TEXT NOT NULL, purpose TEXT NOT NULL, insert_update_time TEXT NOT NULL)");
        }catch(SQLiteException exc){
            errors.add("UpgradeDBV5 -> "+exc.toString());
        }
    }

    public void upgradeDBV6(){
        // One cursor serves all three checks below; hasColumn rewinds it each time, and the last
        // block's finally closes it.
        Cursor c = db.rawQuery("PRAGMA table_info('qrpho_msc_user')", new String[] {});
        try {
            // Each column gets its own try so one failing ALTER does not stop the others.
            if(!hasColumn(c, "address2")){
                db.execSQL("ALTER TABLE qrpho_msc_user ADD address2 TEXT");
            }
        }catch(SQLiteException exc){
            errors.add("UpgradeDBV6 -> "+exc.toString());
        }

        try {
            if(!hasColumn(c, "state")){
                db.execSQL("ALTER TABLE qrpho_msc_user ADD state TEXT");
            }
        }catch(SQLiteException exc){
            errors.add("UpgradeDBV6 -> "+exc.toString());
        }

        try {
            if(!hasColumn(c, "country")){
                db.execSQL("ALTER TABLE qrpho_msc_user ADD country TEXT");
            }
        }catch(SQLiteException exc){
            errors.add("UpgradeDBV6 -> "+exc.toString());
        }finally {
            c.close();
        }
    }

    public void upgradeDBV7(){
        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            if (!hasColumn(c, "op_mode")) {
                db.execSQL("ALTER TABLE qrpho_attendance ADD op_mode TEXT");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV7 -> " + exc.toString());
        }
    }

    public void upgradeDBV8(){
        try (Cursor c1 = db.rawQuery("PRAGMA table_info('qrpho_employee')", new String[]{})) {
            if (!hasColumn(c1, "allow_user_mode")) {
                // SQLite only adds a NOT NULL column when it has a non-null default; existing
                // employee rows get 0 here.
                db.execSQL("ALTER TABLE qrpho_employee ADD allow_user_mode INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV8 -> " + exc.toString());
        }

        try(Cursor c2 = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            if (!hasColumn(c2, "cc")) {
                db.execSQL("ALTER TABLE qrpho_attendance ADD cc TEXT");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV8 -> " + exc.toString());
        }
    }

    public void upgradeDBV9(){
        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_employee')", new String[]{})) {
            if (!hasColumn(c, "allow_user_log")) {
                // Existing employees get 1 for allow_user_log, unlike allow_user_mode's 0.
                db.execSQL("ALTER TABLE qrpho_employee ADD allow_user_log INTEGER NOT NULL DEFAULT 1");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV9 -> " + exc.toString());
        }
    }

    public void upgradeDBV10(){
        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_location')", new String[]{})) {
            if (!hasColumn(c, "location_name_full")) {
                db.execSQL("ALTER TABLE qrpho_location ADD location_name_full TEXT");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV10 -> " + exc.toString());
        }
    }

    public void upgradeDBV11(){
    }

    public void upgradeDBV12(){
        try (Cursor c1 = db.rawQuery("PRAGMA table_info('qrpho_employee')", new String[]{})) {
            // No default, so existing employee rows hold NULL for e_id.
            if (!hasColumn(c1, "e_id")) {
                db.execSQL("ALTER TABLE qrpho_employee ADD e_id INTEGER");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV12 -> " + exc.toString());
        }

        try (Cursor c2 = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            if (!hasColumn(c2, "pic_upload_tag")) {
                db.execSQL("ALTER TABLE qrpho_attendance ADD pic_upload_tag INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV12 -> " + exc.toString());
        }
    }

    public void upgradeDBV13(){
        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            // The missed-upload queue table is created before the att_id check so it exists even
            // when the rebuild is skipped.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_missed_immediate_uploads (queue_id INTEGER PRIMARY KEY AUTOINCREMENT, att_id INTEGER)");
            // att_id being present means the rebuild already happened; returning here still closes
            // the cursor through try-with-resources.
            if(hasColumn(c, "att_id")) return;
            // SQLite cannot ALTER in an INTEGER PRIMARY KEY AUTOINCREMENT column, so the table is
            // rebuilt: create a copy with att_id, copy the rows, drop the original and rename the
            // copy, with the transaction keeping these four statements all-or-nothing.
            db.beginTransaction();
            try {
                // This copy has no app_version column; V14 adds it afterwards.
                db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_attendance_tmp (att_id INTEGER PRIMARY KEY AUTOINCREMENT, staff_id TEXT REFERENCES qrpho_employee(staff_id) ON UPDATE CASCADE, the_date TEXT NOT NULL, log_mode INTEGER NOT NULL, staff_image TEXT NOT NULL, op_mode TEXT, cc TEXT, loc_id INTEGER REFERENCES qrpho_location(location_id) ON UPDATE CASCADE, pic_upload_tag INTEGER NOT NULL DEFAULT 0)");
                // att_id is left out of the column list so each copied row receives a new
                // autoincrement value; the WHERE clause is always true and copies every row.
                db.execSQL("INSERT INTO qrpho_attendance_tmp(staff_id, the_date, log_mode, staff_image, op_mode, cc, loc_id, pic_upload_tag) SELECT staff_id, the_date, log_mode, staff_image, op_mode, cc, loc_id, pic_upload_tag FROM qrpho_attendance WHERE 'true'='true'");
                db.execSQL("DROP TABLE qrpho_attendance");
                // Once renamed, qrpho_attendance has att_id, so the checks in V16 and V19 skip
                // their rebuilds.
                db.execSQL("ALTER TABLE qrpho_attendance_tmp RENAME TO qrpho_attendance");
                db.setTransactionSuccessful();
            } finally {
                // After a failed statement the transaction ends unsuccessfully and is rolled back.
                // Inside onUpgrade's own transaction that rolls back the whole upgrade, which the
                // next open runs again.
                db.endTransaction();
            }
        }catch(SQLiteException exc){
            errors.add("UpgradeDBV13 -> "+exc);
        }
    }

    public void upgradeDBV14(){
        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            // Added as nullable TEXT, so existing attendance rows get NULL.
            if(!hasColumn(c, "app_version")){
                db.execSQL("ALTER TABLE qrpho_attendance ADD app_version TEXT");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV14 -> " + exc);
        }
    }

    public void upgradeDBV15(){
    }

    public void upgradeDBV16(){
        try (Cursor a = db.rawQuery("PRAGMA table_info('qrpho_event_logs')", new String[]{})) {
            // The constructor's CREATE already includes upload_stat, so this ALTER only runs on an
            // event log table that existed without it.
            if(!hasColumn(a, "upload_stat")){
                db.execSQL("ALTER TABLE qrpho_event_logs ADD upload_stat INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV16 -> " + exc);
        }

        try (Cursor b = db.rawQuery("PRAGMA table_info('qrpho_error_logs')", new String[]{})) {
            if(!hasColumn(b, "upload_stat")){
                db.execSQL("ALTER TABLE qrpho_error_logs ADD upload_stat INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV16 -> " + exc);
        }

        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            // Same rebuild as V13, this time carrying app_version, for a database where the V13
            // rebuild did not complete.
            if(!hasColumn(c, "att_id")){
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_attendance_tmp (att_id INTEGER PRIMARY KEY AUTOINCREMENT, staff_id TEXT REFERENCES qrpho_employee(staff_id) ON UPDATE CASCADE, the_date TEXT NOT NULL, log_mode INTEGER NOT NULL, staff_image TEXT NOT NULL, op_mode TEXT, cc TEXT, loc_id INTEGER REFERENCES qrpho_location(location_id) ON UPDATE CASCADE, pic_upload_tag INTEGER NOT NULL DEFAULT 0, app_version TEXT)");
                    db.execSQL("INSERT INTO qrpho_attendance_tmp(staff_id, the_date, log_mode, staff_image, op_mode, cc, loc_id, pic_upload_tag, app_version) SELECT staff_id, the_date, log_mode, staff_image, op_mode, cc, loc_id, pic_upload_tag, app_version FROM qrpho_attendance WHERE 'true'='true'");
                    db.execSQL("DROP TABLE qrpho_attendance");
                    db.execSQL("ALTER TABLE qrpho_attendance_tmp RENAME TO qrpho_attendance");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV16 -> " + exc);
        }
    }

    public void upgradeDBV17(){
        try(Cursor a = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            if(!hasColumn(a, "e_id")) {
                db.execSQL("ALTER TABLE qrpho_attendance ADD e_id INTEGER");
                // Log.e only reports that the column was added.
                Log.e("Upgrade Att Table:","e_id");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV17 -> " + exc);
        }
    }

    public void upgradeDBV18(){
        try(Cursor e = db.rawQuery("PRAGMA table_info('qrpho_employee')", new String[]{})){
            if(!hasColumn(e, "e_stat")) {
                db.execSQL("ALTER TABLE qrpho_employee ADD e_stat INTEGER");
                Log.e("Upgrade Emp Table:","e_stat");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV18 -> " + exc);
        }
    }

    public void upgradeDBV19(){
        try (Cursor c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            // Another pass over the same guarantees as V13, V16, V17 and V18: queue table, att_id
            // rebuild, then e_id, e_stat and both upload_stat columns, each in its own try so one
            // failure is recorded without stopping the rest.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_missed_immediate_uploads (queue_id INTEGER PRIMARY KEY AUTOINCREMENT, att_id INTEGER)");

            if(!hasColumn(c, "att_id")){
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_attendance_tmp (att_id INTEGER PRIMARY KEY AUTOINCREMENT, staff_id TEXT REFERENCES qrpho_employee(staff_id) ON UPDATE CASCADE, the_date TEXT NOT NULL, log_mode INTEGER NOT NULL, staff_image TEXT NOT NULL, op_mode TEXT, cc TEXT, loc_id INTEGER REFERENCES qrpho_location(location_id) ON UPDATE CASCADE, pic_upload_tag INTEGER NOT NULL DEFAULT 0, app_version TEXT)");
                    db.execSQL("INSERT INTO qrpho_attendance_tmp (staff_id, the_date, log_mode, staff_image, op_mode, cc, loc_id, pic_upload_tag, app_version) SELECT staff_id, the_date, log_mode, staff_image, op_mode, cc, loc_id, pic_upload_tag, app_version FROM qrpho_attendance WHERE 'true'='true'");
                    db.execSQL("DROP TABLE qrpho_attendance");
                    db.execSQL("ALTER TABLE qrpho_attendance_tmp RENAME TO qrpho_attendance");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV19 -> " + exc);
        }

        try(Cursor a = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[]{})) {
            Log.e("Upgrade Att Table ndx:","e_id:"+a.getColumnIndex("e_id"));
            if(!hasColumn(a, "e_id")) {
                db.execSQL("ALTER TABLE qrpho_attendance ADD e_id INTEGER");
                Log.e("Upgrade Att Table 2:","e_id");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV19 -> " + exc);
        }

        try(Cursor e = db.rawQuery("PRAGMA table_info('qrpho_employee')", new String[]{})){
            Log.e("Upgrade Emp Table ndx:","e_stat:"+e.getColumnIndex("e_stat"));
            if(!hasColumn(e, "e_stat")) {
                db.execSQL("ALTER TABLE qrpho_employee ADD e_stat INTEGER");
                Log.e("Upgrade Emp Table 2:","e_stat");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV19 -> " + exc);
        }

        try(Cursor v = db.rawQuery("PRAGMA table_info('qrpho_event_logs')", new String[]{})){
            Log.e("Upgrade EVTLogs ndx:","upload_stat:"+v.getColumnIndex("upload_stat"));
            if(!hasColumn(v, "upload_stat")) {
                db.execSQL("ALTER TABLE qrpho_event_logs ADD upload_stat INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV19 -> " + exc);
        }

        try(Cursor r = db.rawQuery("PRAGMA table_info('qrpho_error_logs')", new String[]{})){
            Log.e("Upgrade ERRLogs ndx:","upload_stat:"+r.getColumnIndex("upload_stat"));
            if(!hasColumn(r, "upload_stat")) {
                db.execSQL("ALTER TABLE qrpho_error_logs ADD upload_stat INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV19 -> " + exc);
        }
    }

    /**
     * Joins errors in insertion order, each followed by CRLF; for example ["A", "B"] gives
     * "A\r\nB\r\n", and an empty list gives an empty string.
     */
    public String show_errors(){
        Iterator<String> iter = errors.iterator();
        StringBuilder builder = new StringBuilder();
        while (iter.hasNext()){
            builder.append(iter.next()).append("\r\n");
        }
        return builder.toString();
    }

    public void upgradeDBV20(){

        // One variable serves both cursors; each finally closes the cursor just used before the
        // next rawQuery replaces it.
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info('qrpho_attendance')", new String[] {});
            if(!hasColumn(c, "gps")) {
                db.execSQL("ALTER TABLE qrpho_attendance ADD gps TEXT");
                Log.e("Upgrade Att Table:","gps");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV20 -> " + exc);
        }finally{
            if(c!=null){
                c.close();
            }
        }

        try {
            c = db.rawQuery("PRAGMA table_info('qrpho_employee')", new String[] {});
            if(!hasColumn(c, "non_restricted")) {
                // Existing employees get 1 for non_restricted.
                db.execSQL("ALTER TABLE qrpho_employee ADD non_restricted INTEGER NOT NULL DEFAULT 1");
                Log.e("Upgrade Emp Table:","non_restricted");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV20 -> " + exc);
        }finally{
            if(c!=null){
                c.close();
            }
        }

    }

    public void upgradeDBV21(){
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info('qrpho_location')", new String[] {});
            if(!hasColumn(c, "entry_id")) {
                db.execSQL("ALTER TABLE qrpho_location ADD entry_id INTEGER");
                Log.e("Upgrade Location Table:","entry_id");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV21-> " + exc);
        }finally{
            if(c!=null){
                c.close();
            }
        }
    }

    public void upgradeDBV22(){
        Cursor c = null;
        try {
            // received is filled with the insertion time when no value is supplied; the created
            // column is added separately by V23.
            db.execSQL("CREATE TABLE IF NOT EXISTS qrpho_app_notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, received TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, notif_id INTEGER, type TEXT, title TEXT, message TEXT, status TEXT, rqst_fr TEXT, rqst_to TEXT)");
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV22-> " + exc);
        }finally{
            if(c!=null){
                c.close();
            }
        }
    }

    public void upgradeDBV23(){
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info('qrpho_app_notifications')", new String[] {});
            if(!hasColumn(c, "created")) {
                db.execSQL("ALTER TABLE qrpho_app_notifications ADD created TEXT");
                Log.e("Upgrade Notif Table:","created");
            }
        } catch (SQLiteException exc) {
            errors.add("UpgradeDBV23-> " + exc);
        }finally{
            if(c!=null){
                c.close();
            }
        }
    }

    /**
     * Runs the schema chain on the database from QRphoDBHelper's shared instance as background
     * work, then reports the outcome: doWork builds DBUpdatesScript, puts the joined errors in the
     * work output, zips the raw list and POSTs it.
     */
    public static class DBUpdateScriptWorker extends Worker {
        private Context context;
        public DBUpdateScriptWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            this.context = context;
        }

        /**
         * Writes one zip entry named error_logs holding a JSON array of objects with error_date
         * and error_message; error_date is the time of writing, not when the error occurred, so
         * two messages get nearly the same stamp. With no errors the entry holds an empty array.
         */
        private File compressToFile(ArrayList<String> errorMessages) throws Exception{

            String dby = TimeKeeper.DATETIME_FORMAT.format(new Date());
            // The file name comes from a MainActivity helper applied to the bytes of the current
            // timestamp, and the file is placed in QRphoDataSync.APP_DATA_DIR.
            String fname = MainActivity.obfuscate(dby.getBytes());

            File file = new File(QRphoDataSync.APP_DATA_DIR.getPath(),fname);

            JSONArray arr = new JSONArray();
            FileOutputStream out = new FileOutputStream(file);
            ZipOutputStream zip = new ZipOutputStream(out);
            ZipEntry log_data = new ZipEntry("error_logs");
            zip.putNextEntry(log_data);

            //One JSON entry per error message
            for(String s : errorMessages){
                String dt = TimeKeeper.DATETIME_FORMAT.format(new Date());
                JSONObject obj = new JSONObject();
                obj.put("error_date",dt);
                obj.put("error_message",s);
                arr.put(obj);
            }

            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            zip.write(arr.toString().getBytes());
            zip.closeEntry();
            zip.flush();
            // Closing the zip stream finishes the archive and also closes the underlying
            // FileOutputStream.
            zip.close();
            Log.e("Zip::","Zip Finished.");
            return file;
        }
        @NonNull
        @Override
        public Result doWork() {

            QRphoDBHelper dbHelper = QRphoDBHelper.getInstance(context);
            DBUpdatesScript dbs = new DBUpdatesScript(context,dbHelper.getWritableDatabase());
            String iid = dbHelper.loadAppSettings().get("device_install_id");
            // The output is built before the upload, so the error text reaches the WorkManager
            // result whatever happens below.
            Data output = new Data.Builder().putString("errors", dbs.show_errors()).build();

            try {
                // The zip is built even when no step failed, so a zip holding an empty array is
                // still sent.
                final File file_url = compressToFile(dbs.errors);

                URL url = new URL("https://attendance-upload.example/wp-admin/admin-ajax.php");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // The body written below is a url-encoded form, matching this Content-Type.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // Identity fields sent with the upload: the device MAC address from
                // DeviceInfoSyncWorker, the app version, and the install id loaded above from app
                // settings.
                String mac = DeviceInfoSyncWorker.getMacAddress(context);
                String qr_ver = MainActivity.VERSION;

                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file_url));
                byte[] b = new byte[1024];
                int n;

                // Reads the whole zip into memory in 1024-byte chunks; read returns -1 at end of
                // file.
                while((n = bis.read(b))!=-1){
                    bas.write(b, 0, n);
                }

                // The zip bytes are Base64-encoded, which with DEFAULT also inserts line breaks,
                // and then URL-encoded, since Base64 output contains +, / and =, which have
                // meaning in a form body; the other values are appended as they are.
                bos.write("zip_data="+URLEncoder.encode(Base64.encodeToString(bas.toByteArray(),Base64.DEFAULT), "UTF-8") + "&file_name="+file_url.getName()+"&action=upload_error_zip&server="+QRphoDataSync.SERVER_URL+"&mac="+mac+"&qrv="+qr_ver+ "&iid="+iid);

                bos.flush();
                // Asking for the response code sends the request and waits for the reply; the code
                // itself is discarded.
                conn.getResponseCode();

            } catch (Exception e) {
                // Any failure while zipping or uploading is written through ErrorLogger and does
                // not fail the work.
                ErrorLogger.getInstance(context).writeToErrorLogToDB(e.toString());
            }
            // Always success, so WorkManager does not retry this work even when the upload failed.
            return Result.success(output);

        }
    }
}
