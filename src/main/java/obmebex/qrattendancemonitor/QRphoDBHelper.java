/*
 * Owns the app's local SQLite attendance database: it creates the schema on first open, seeds
 * login credentials, hands version upgrades to DBUpdatesScript and serves every read and write the
 * app needs. Most callers share one helper from getInstance, and each method opens the readable or
 * writable database on demand rather than holding a connection. Employee lookups match by name
 * through LIKE, falling back to the visitor table, and then read today's latest attendance row to
 * return an EmpLogInfo. The roster loaders fill a caller-supplied map keyed by lower-cased staff
 * name and pass each employee through insertAttendanceData, which pairs that day's login and
 * logout rows into morning and afternoon slots. Generic insert, replace, update and delete helpers
 * log failures through ErrorLogger and report success as a boolean instead of throwing.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import obmebex.qrattendancemonitor.updates.DBUpdatesScript;

/**
 * Extends SQLiteOpenHelper, so onCreate runs only when the database file does not yet exist, and
 * onUpgrade runs when DB_VERSION is higher than the version stored in the file.
 */
public class QRphoDBHelper extends SQLiteOpenHelper {

    /**
     * The shared helper that getInstance creates lazily and returns on every later call;
     * createInstance bypasses it.
     */
    private static QRphoDBHelper instance;
    /**
     * Result of the most recent insertData call, read back through getLast_row_id; it is 0 until
     * the first insert and -1 after an insert that the platform rejects.
     */
    private long last_row_id;
    /**
     * Context handed to ErrorLogger when logging failures and to DBUpdatesScript on upgrade;
     * getInstance overwrites it with each caller's context.
     */
    private Context context;

    /**
     * Log tag used by getEmpLogInfo(String) when it logs the name it searches for.
     */
    public static final String TAG = "QRphoDBHelper";
    //Database
    public static final String DB_NAME = "qrpho_attendance_monitor.db";
    //Tables
    public static final String EMPLOYEE_TABLE = "qrpho_employee";
    public static final String ATTENDANCE_TABLE = "qrpho_attendance";
    public static final String EXCUSE_TABLE = "qrpho_emp_excuse";
    public static final String APP_SETTINGS = "qrpho_app_settings";
    public static final String LOCATION_TABLE = "qrpho_location";
    public static final String GPS_LOGS = "qrpho_gps_logs";
    public static final String EVENT_LOGS = "qrpho_event_logs";
    public static final String ERROR_LOGS = "qrpho_error_logs";
    public static final String FAILED_IMMEDIATE_UPLOADS = "qrpho_missed_immediate_uploads";
    public static final String NOTIFICATIONS = "qrpho_app_notifications";
    public static final String MSC_USER_TABLE = "qrpho_msc_user";
    public static final String MSC_USER_REG_LOC = "qrpho_msc_user_reg_locations";

    //Database Version
    private static final int DB_VERSION = 23;

    /**
     * Private so that callers must go through getInstance or createInstance; last_row_id starts at
     * 0, meaning no insert yet.
     */
    private QRphoDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        this.last_row_id = 0;
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build a helper. Later
     * calls keep the first instance but swap in the newest context, so error logging and upgrades
     * use whichever caller came last.
     */
    public static synchronized QRphoDBHelper getInstance(Context context) throws SQLiteException {
        if (instance == null) {
            instance = new QRphoDBHelper(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Returns a new, unshared helper each time; it does not touch or replace the singleton in
     * instance.
     */
    public static QRphoDBHelper createInstance(Context context) throws SQLiteException{
        return new QRphoDBHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        insertBuiltInValues(db);

        Cursor c = db.rawQuery("PRAGMA table_info(" + EMPLOYEE_TABLE + ")", new String[]{});
        StringBuilder columns = new StringBuilder();
        while(c.moveToNext()){
            columns.append(c.getString(2));
        }
        c.close();
        Log.e("DBCheck", columns.toString());
    }

    /**
     * Reuses one ContentValues for both rows: the second pair of put calls overwrites both keys,
     * so each insert writes exactly one settings_key/settings_value pair. Because settings_key is
     * the APP_SETTINGS primary key, each key can appear only once.
     */
    private void insertBuiltInValues(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("settings_key", "auth_username");
        cv.put("settings_value", "qrpho");

        db.insert(APP_SETTINGS, null, cv);

        cv.put("settings_key", "auth_password");
        cv.put("settings_value", "realpeople");

        db.insert(APP_SETTINGS, null, cv);
    }

    /**
     * Each statement uses CREATE TABLE IF NOT EXISTS, so a repeat call leaves existing tables and
     * data alone. All statements share one try block, so the first SQLiteException skips every
     * table after it; the error is logged through ErrorLogger and is not rethrown to the caller.
     */
    public void createTables(SQLiteDatabase db) {
        try {
            // Employee table: staff_id is UNIQUE, which is the conflict that insertUpdateEmployee
            // replaces on and updateEmployee ignores. allow_user_mode defaults to 0 and
            // allow_user_log defaults to 1, the same defaults that getLogInfoByEmp assumes when no
            // row is found.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + EMPLOYEE_TABLE + " (" +
                    "staff_name TEXT NOT NULL, " +
                    "staff_id TEXT NOT NULL UNIQUE, " +
                    "staff_role TEXT, " +
                    "allow_user_mode INTEGER NOT NULL DEFAULT 0, " +
                    "allow_user_log INTEGER NOT NULL DEFAULT 1, " +
                    "insert_update_time TEXT NOT NULL, " +
                    "e_id INTEGER, " +
                    "e_stat INTEGER" +
                    ")");
            // One row per scan: the_date holds the timestamp that the readers cut with date() and
            // time(), log_mode 0 is a login and 1 a logout in the roster queries, and att_id is
            // the key that FAILED_IMMEDIATE_UPLOADS queues.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ATTENDANCE_TABLE + " (" +
                    "att_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "staff_id TEXT REFERENCES " + EMPLOYEE_TABLE + "(staff_id) ON UPDATE CASCADE, " +
                    "the_date TEXT NOT NULL, " +
                    "log_mode INTEGER NOT NULL, " +
                    "staff_image TEXT NOT NULL, " +
                    "op_mode TEXT, " +
                    "cc TEXT, " +
                    "loc_id INTEGER REFERENCES " + LOCATION_TABLE + "(location_id) ON UPDATE CASCADE, " +
                    "pic_upload_tag INTEGER NOT NULL DEFAULT 0, " +
                    "app_version TEXT, " +
                    "e_id INTEGER, " +
                    "gps TEXT" +
                    ")");
            // Excuses cover an inclusive from_date to to_date range; the roster loaders join only
            // the excuses whose range contains the selected date.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + EXCUSE_TABLE + " (" +
                    "staff_id TEXT REFERENCES " + EMPLOYEE_TABLE + "(staff_id) ON UPDATE CASCADE, " +
                    "the_excuse TEXT NOT NULL, " +
                    "from_date TEXT, " +
                    "to_date TEXT, " +
                    "insert_update_time TEXT NOT NULL" +
                    ")");
            // Key/value store: settings_key is the primary key, so each setting has at most one
            // row. loadAppSettings returns it as a map, and the upload query reads its sync_date
            // row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + APP_SETTINGS + " (" +
                    "settings_key TEXT PRIMARY KEY, " +
                    "settings_value TEXT NOT NULL" +
                    ")");
            // Locations and events share this table; loc_type separates them, and loadEventsData
            // reads only the rows where loc_type is 'event'.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LOCATION_TABLE + " (" +
                    "location_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "location_code TEXT NOT NULL UNIQUE, " +
                    "location_name TEXT NOT NULL, " +
                    "location_name_full TEXT, " +
                    "venue TEXT, " +
                    "organizer TEXT, " +
                    "duration TEXT, " +
                    "location_address TEXT, " +
                    "notes TEXT, " +
                    "loc_type TEXT NOT NULL, " +
                    "entry_id INTEGER" +
                    ")");
            // Visitor records. getEmpLogInfo builds a display name from firstname, an optional
            // middlename and lastname, and searches here when no employee name matches.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MSC_USER_TABLE + " (" +
                    "usr_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "firstname TEXT NOT NULL, " +
                    "middlename TEXT, " +
                    "lastname TEXT NOT NULL, " +
                    "type TEXT, " +
                    "id_no TEXT NOT NULL, " +
                    "id_type TEXT, " +
                    "birthday TEXT, " +
                    "gender TEXT, " +
                    "address TEXT, " +
                    "company TEXT, " +
                    "position TEXT, " +
                    "phone TEXT, " +
                    "email TEXT, " +
                    "notes TEXT, " +
                    "address2 TEXT, " +
                    "state TEXT, " +
                    "country TEXT, " +
                    "insert_update_time TEXT NOT NULL" +
                    ")"
            );
            // Links a visitor (usr) to a location; loadEventsData counts these rows per location
            // as the registrant total.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MSC_USER_REG_LOC + " (" +
                    "usr INTEGER REFERENCES " + MSC_USER_TABLE + "(usr_id) ON UPDATE CASCADE, " +
                    "loc_id INTEGER REFERENCES " + LOCATION_TABLE + "(location_id) ON UPDATE CASCADE ," +
                    "to_visit TEXT NOT NULL, " +
                    "purpose TEXT NOT NULL, " +
                    "insert_update_time TEXT NOT NULL" +
                    ")"
            );
            // the_date defaults to CURRENT_TIMESTAMP, so a writer only needs to supply
            // error_message; upload_stat starts at 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ERROR_LOGS + " (" +
                    "the_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    "error_message TEXT NOT NULL, " +
                    "upload_stat INTEGER NOT NULL DEFAULT 0" +
                    ")"
            );

            // Queue of attendance row ids (att_id) whose upload failed; queue_id keeps insertion
            // order.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FAILED_IMMEDIATE_UPLOADS + " (" +
                    "queue_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "att_id INTEGER" +
                    ")"
            );

            // Event log rows get their time from CURRENT_TIMESTAMP and start with upload_stat 0,
            // in the same pattern as ERROR_LOGS.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + EVENT_LOGS + " (" +
                    "event_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "event_time TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    "event_type TEXT, " +
                    "event_message TEXT, " +
                    "upload_stat INTEGER NOT NULL DEFAULT 0" +
                    ")"
            );
            // Stores received notifications; the received column is stamped by SQLite at insert
            // time.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "received TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    "notif_id INTEGER, " +
                    "type TEXT, " +
                    "title TEXT, " +
                    "message TEXT, " +
                    "status TEXT, " +
                    "rqst_fr TEXT, " +
                    "rqst_to TEXT, " +
                    "created TEXT" +
                    ")"
            );
        } catch (SQLiteException exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> createTables -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The whole upgrade is delegated to the DBUpdatesScript constructor, which receives the
        // open database and the current context; oldVersion and newVersion are not passed on.
        new DBUpdatesScript(context, db);
    }

    /**
     * Logs a message and inserts settings-style columns into LOCATION_TABLE; nothing in this class
     * calls it.
     */
    private void insertLocation(SQLiteDatabase db) {
        Log.e("Upgrade", "Inserting Default Location -- Office --");

        ContentValues cv = new ContentValues();
        cv.put("settings_key", "auth_username");
        cv.put("settings_value", "qrpho");

        db.insert(LOCATION_TABLE, null, cv);
    }

    /**
     * Reads every APP_SETTINGS row into a new map on each call, so later changes need a fresh call
     * to show up. An empty table yields an empty map, not null.
     */
    public HashMap<String, String> loadAppSettings() {
        SQLiteDatabase db = getReadableDatabase();
        HashMap<String, String> settings = new HashMap<>();
        Cursor csr = db.rawQuery("SELECT settings_key, settings_value FROM " + APP_SETTINGS, new String[]{});
        while (csr.moveToNext()) {
            settings.put(csr.getString(0), csr.getString(1));
        }
        csr.close();
        return settings;
    }

    /**
     * Non-static inner class, so each instance holds a reference to its helper. Its constructor is
     * private, which means only this helper can create one.
     */
    public class EmpLogInfo {
        /**
         * Matched employee or visitor; null when neither lookup found a match or the lookup
         * failed.
         */
        private EmpData emp;
        /**
         * Mode of today's latest attendance row; -1 when there is none today, and 0 when the query
         * failed before it was assigned.
         */
        private int log_mode;
        /**
         * Time part of today's latest attendance row, or empty when there is none.
         */
        private String log;
        private int user_mode_allowed;
        private int user_log_allowed;

        private EmpLogInfo(EmpData emp, int log_mode, String log, int user_mode_allowed, int user_log_allowed) {
            this.emp = emp;
            this.log_mode = log_mode;
            this.log = log;
            this.user_mode_allowed = user_mode_allowed;
            this.user_log_allowed = user_log_allowed;
        }

        public EmpData getEmp() {
            return emp;
        }

        public int getLogMode() {
            return log_mode;
        }

        /**
         * True when the stored allow_user_mode flag is positive; the getEmpLogInfo overloads
         * always pass 0 here, so only getLogInfoByEmp can make this true.
         */
        public boolean isAllowed() {
            return user_mode_allowed > 0;
        }

        /**
         * Defaults to true: every constructor call starts user_log_allowed at 1 and lowers it only
         * when an employee row says otherwise.
         */
        public boolean isAllowedUserLog() {
            return user_log_allowed > 0;
        }

        public String getLastLog() {
            return log;
        }
    }

    /**
     * Same as the two-argument form with a null date, which that method turns into 'now', so it
     * loads today's attendance.
     */
    public EmpData loadOCDStaff(String staff_name) {
        return loadOCDStaff(staff_name, null);
    }

    /**
     * Looks up the employee only by e_id and checks only today's date. If any step throws, the
     * defaults survive: log_mode 0, empty log, allowed 0, user log 1. If the queries succeed but
     * find nothing, log_mode becomes -1 while the permission flags keep the defaults.
     */
    public EmpLogInfo getLogInfoByEmp(EmpData emp) {
        Message message = Message.obtain();
        int log_mode = 0, allowed = 0, user_log_allow = 1;
        String log = "";
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Latest attendance row dated today for this e_id; DESC with LIMIT 1 picks the newest
            // of that day's rows.
            Cursor csr3 = db.rawQuery("SELECT log_mode, time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE e_id=? AND date(the_date)=date('now') ORDER BY the_date DESC LIMIT 1", new String[]{emp.getE_id()});
            Cursor csr4 = db.rawQuery("SELECT allow_user_mode, allow_user_log FROM " + EMPLOYEE_TABLE + " WHERE e_id=? LIMIT 1", new String[]{emp.getE_id()});
            // Both cursors are advanced before either is read, so each flag records on its own
            // whether its query returned a row.
            boolean hasVal = csr4.moveToNext();
            boolean has_next = csr3.moveToNext();
            // -1 when there is no log for today
            log_mode = has_next ? csr3.getInt(0) : -1;
            log = has_next ? csr3.getString(1) : "";
            allowed = hasVal ? csr4.getInt(0) : 0;
            user_log_allow = hasVal ? csr4.getInt(1) : 1;
            csr3.close();
            csr4.close();
            Log.e("EI:", " -" + allowed + " -" + user_log_allow);
        } catch (Exception e) {
            Log.e(QRphoDBHelper.class.getName(), e.toString());
        }
        return new EmpLogInfo(emp, log_mode, log, allowed, user_log_allow);
    }

    /**
     * Resolves a name to an EmpLogInfo in two steps. First it searches employees with LIKE, so %
     * or _ in staff_name act as wildcards, then it searches visitors by their built-up full name;
     * the first employee match wins over any visitor. Today's latest attendance row is then found
     * by e_id when the employee has one, otherwise by the id value.
     */
    public EmpLogInfo getEmpLogInfo(String staff_name) {
        Message message = Message.obtain();
        int log_mode = 0, user_log_allow = 1;
        String log = "";
        EmpData emp = null;

        Log.e(TAG,staff_name);
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor csr = db.rawQuery(
                    "SELECT " +
                            "E.rowid, " +
                            "E.staff_id, " +
                            "E.staff_name, " +
                            "E.allow_user_log, " +
                            "E.e_id, " +
                            "E.e_stat " +
                            "FROM " + EMPLOYEE_TABLE + " E " +
                            "WHERE E.staff_name LIKE ?", new String[]{staff_name});

            // The name is firstname, a space, the middlename followed by a space when it has a
            // length above 0, then lastname. For example, firstname Ana, middlename Cruz and
            // lastname Reyes give "Ana Cruz Reyes", while an empty or null middlename gives "Ana
            // Reyes". HAVING applies the LIKE test to that built-up alias.
            Cursor csr2 = db.rawQuery(
                    "SELECT " +
                            "E.rowid, " +
                            "usr_id, " +
                            "firstname || CASE ifnull(length(middlename),0) WHEN 0 THEN ' ' ELSE ' ' || middlename || ' ' END || lastname AS name " +
                            "FROM " + MSC_USER_TABLE + " E " +
                            "GROUP BY usr_id " +
                            "HAVING name LIKE ?"
                    , new String[]{staff_name});

            // Only the first employee row is used even if the LIKE pattern matches several. Column
            // 3 is the employee's allow_user_log flag, and column 4 is passed as e_id.
            if (csr.moveToNext()) {
                emp = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), "", "", "", "", "", csr.getString(4), csr.getInt(5));
                user_log_allow = csr.getInt(3);
            }

            if (emp == null) {
                if (csr2.moveToNext()) {
                    // Visitor fallback: the usr_id goes into the staff-id slot, e_id is left empty
                    // and the status is fixed at 1, so the attendance lookup below searches by the
                    // id value instead of e_id.
                    emp = new EmpData("" + csr2.getInt(0), "" + csr2.getInt(1), csr2.getString(2), "", "", "", "", "", "", 1);
                }
            }

            // A visitor, or an employee whose e_id is null or empty, makes this true, which keeps
            // the staff_id form of the attendance query.
            boolean eid_null_empty = emp == null || emp.getE_id() == null || emp.getE_id().isEmpty();

            if (emp != null) {
                String[] p_str = {emp.getId()};
                String c_str = "SELECT log_mode, time(the_date) FROM " +
                        ATTENDANCE_TABLE + " WHERE staff_id=? AND date(the_date)=date('now') ORDER BY the_date DESC LIMIT 1";
                if (!eid_null_empty) {
                    c_str = "SELECT log_mode, time(the_date) FROM " +
                            ATTENDANCE_TABLE + " WHERE e_id=? AND date(the_date)=date('now') ORDER " +
                            "BY the_date DESC LIMIT 1";
                    p_str[0] = emp.getE_id();
                }
                Cursor csr3 = db.rawQuery(c_str, p_str);
                boolean has_next = csr3.moveToNext();
                // -1 marks that the person has no attendance row dated today.
                log_mode = has_next ? csr3.getInt(0) : -1;
                log = has_next ? csr3.getString(1) : "";
                csr3.close();
            }

            csr.close();
            csr2.close();
        } catch (Exception e) {
            Log.e(QRphoDBHelper.class.getName(), e.toString());
        }
        // Permission for user mode is always reported as 0 here; only the user-log flag comes from
        // the employee row.
        return new EmpLogInfo(emp, log_mode, log, 0, user_log_allow);
    }

    /**
     * Works like the one-argument overload, except that a non-null staff_id also narrows the
     * employee search, with LIKE, to that id. The visitor search still matches by name alone, so
     * when no employee matches both name and id, a visitor with that name can still be returned.
     */
    public EmpLogInfo getEmpLogInfo(String staff_name, String staff_id) {
        Message message = Message.obtain();
        int log_mode = 0, user_log_allow = 1;
        String log = "";
        EmpData emp = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String emp_query = "SELECT " +
                    "E.rowid, " +
                    "E.staff_id, " +
                    "E.staff_name, " +
                    "E.allow_user_log, " +
                    "E.e_id, " +
                    "E.e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " E " +
                    "WHERE E.staff_name LIKE ?";
            String user_query = "SELECT " +
                    "E.rowid, " +
                    "usr_id, " +
                    "firstname || CASE ifnull(length(middlename),0) WHEN 0 THEN ' ' ELSE ' ' || middlename || ' ' END || lastname AS name " +
                    "FROM " + MSC_USER_TABLE + " E " +
                    "GROUP BY usr_id " +
                    "HAVING name LIKE ?";
            // Separate argument arrays, because only the employee query gains a second placeholder
            // when staff_id is given.
            String[] param1 = {staff_name}, param2 = {staff_name};
            if(staff_id != null){
                emp_query = "SELECT " +
                        "E.rowid, " +
                        "E.staff_id, " +
                        "E.staff_name, " +
                        "E.allow_user_log, " +
                        "E.e_id, " +
                        "E.e_stat " +
                        "FROM " + EMPLOYEE_TABLE + " E " +
                        "WHERE E.staff_name LIKE ? AND E.staff_id LIKE ?";
                param1 = new String[]{staff_name, staff_id};
            }
            Cursor csr = db.rawQuery(emp_query, param1);
            Cursor csr2 = db.rawQuery(user_query, param2);

            if (csr.moveToNext()) {
                emp = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), "", "", "", "", "", csr.getString(4), csr.getInt(5));
                user_log_allow = csr.getInt(3);
            }

            if (emp == null) {
                if (csr2.moveToNext()) {
                    emp = new EmpData("" + csr2.getInt(0), "" + csr2.getInt(1), csr2.getString(2), "", "", "", "", "", "", 1);
                }
            }

            boolean eid_null_empty = emp == null || emp.getE_id() == null || emp.getE_id().isEmpty();

            if (emp != null) {
                String[] p_str = {emp.getId()};
                String c_str = "SELECT log_mode, time(the_date) FROM " +
                        ATTENDANCE_TABLE + " WHERE staff_id=? AND date(the_date)=date('now') ORDER BY the_date DESC LIMIT 1";
                // An employee with an e_id is looked up by it; visitors and employees without one
                // fall back to matching staff_id against the id value.
                if (!eid_null_empty) {
                    c_str = "SELECT log_mode, time(the_date) FROM " +
                            ATTENDANCE_TABLE + " WHERE e_id=? AND date(the_date)=date('now') ORDER " +
                            "BY the_date DESC LIMIT 1";
                    p_str[0] = emp.getE_id();
                }
                Cursor csr3 = db.rawQuery(c_str, p_str);
                boolean has_next = csr3.moveToNext();
                log_mode = has_next ? csr3.getInt(0) : -1;
                log = has_next ? csr3.getString(1) : "";
                csr3.close();
            }

            csr.close();
            csr2.close();
        } catch (Exception e) {
            Log.e(QRphoDBHelper.class.getName(), e.toString());
        }
        return new EmpLogInfo(emp, log_mode, log, 0, user_log_allow);
    }

    /**
     * Returns the first employee whose name matches the LIKE pattern, with attendance and excuse
     * fields left empty. It returns null when nothing matches or the query throws. The e_id passes
     * through getInt and is turned into a string.
     */
    public EmpData getEmp(String staff_name) {
        Message message = Message.obtain();
        EmpData emp = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor csr = db.rawQuery("SELECT E.rowid, E.staff_id, E.staff_name, E.e_id, E.e_stat FROM " + EMPLOYEE_TABLE + " E WHERE E.staff_name LIKE ?", new String[]{staff_name});
            if (csr.moveToNext()) {
                emp = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), "", "", "", "", "",  "" + csr.getInt(3), csr.getInt(4));
            }
            csr.close();
        } catch (Exception e) {
            Log.e(QRphoDBHelper.class.getName(), e.toString());
        }
        return emp;
    }

    /**
     * A null sel_date becomes 'now', so date(?) becomes the current UTC date in SQLite. The excuse
     * subquery keeps only excuses whose inclusive date range contains that date, and the LEFT
     * OUTER JOIN keeps employees with no such excuse, leaving their excuse columns null. Any
     * exception is swallowed and gives null.
     */
    public EmpData loadOCDStaff(String staff_name, String sel_date) {
        String s_date = "now";
        if (sel_date != null) {
            s_date = sel_date;
        }
        EmpData emp_data = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String login_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=0 AND date(the_date)=date(?) ORDER BY the_date ASC";
            String logout_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=1 AND date(the_date)=date(?) ORDER BY the_date ASC";

            Cursor csr = db.rawQuery("SELECT staffs.rowid, staffs.staff_id, staff_name, alibis.the_excuse, alibis.from_date, alibis.to_date, alibis.a_id, staff_role, e_id, e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " staffs LEFT OUTER JOIN " +
                    "(SELECT the_excuse, from_date, to_date, staff_id, rowid AS a_id FROM " + EXCUSE_TABLE + " WHERE date(?) BETWEEN date(from_date) AND date(to_date)) alibis " +
                    "ON staffs.staff_id=alibis.staff_id " +
                    "WHERE staff_name LIKE ?  ORDER BY staffs.rowid ASC", new String[]{s_date, staff_name});

            // Rows are ordered by rowid, so when the name matches several employees, or one
            // employee has several excuses covering the date, the lowest rowid row is used.
            if (csr.moveToNext()) {
                emp_data = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4), csr.getString(5), csr.getString(6), csr.getString(7), ""+csr.getInt(8), csr.getInt(9));
                // Attaches that date's login and logout rows as Attendance entries. The first
                // argument of the pair binds the staff_id placeholder and the second binds the
                // date placeholder.
                emp_data = insertAttendanceData(emp_data, login_qstr, logout_qstr, new String[]{emp_data.getId(), s_date}, db);
            }

            csr.close();
        } catch (Exception e) {
        }
        return emp_data;
    }

    /**
     * Any table name can be passed; it is placed directly into the SQL text. A count of 1 or more
     * returns false and a count of 0 returns true; a failed query is logged and also returns true.
     */
    public boolean isTableEmpty(String table_name) {
        Message message = Message.obtain();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT COUNT(*) FROM " + table_name;
            Cursor csr = db.rawQuery(query, new String[]{});
            if (csr.moveToNext()) {
                return !(csr.getInt(0) >= 1);
            }
            csr.close();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> isTableEmpty -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return true;
    }

    /**
     * Requires both stored rows to exist and match. For example, with a matching username but no
     * auth_password row, the loop leaves authentic true, but the row count is 1, so the count
     * check sets it to false. An empty username or password returns false before any query, and
     * any exception gives false.
     */
    public boolean isAuthenticationValid(String username, String password) {
        boolean authentic = true;
        if (username.isEmpty() || password.isEmpty()) {
            return false;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor csr = db.rawQuery("SELECT * FROM " + APP_SETTINGS + " WHERE settings_key='auth_username' OR settings_key='auth_password'", null);
            while (csr.moveToNext()) {
                // Uses column positions from SELECT *, so column 0 must be settings_key and column
                // 1 settings_value, in the order the APP_SETTINGS table declares them.
                if ("auth_username".equals(csr.getString(0))) {
                    authentic &= username.equals(csr.getString(1));
                } else if ("auth_password".equals(csr.getString(0))) {
                    authentic &= password.equals(csr.getString(1));
                }
            }
            // both rows must be there, else nothing was compared
            authentic &= csr.getCount() == 2;
            csr.close();
        } catch (Exception e) {
            authentic = false;
        }
        return authentic;
    }

    /**
     * Selects the attendance rows whose timestamp is later than the sync_date setting. If that
     * setting is missing, the subquery yields NULL and the comparison matches no rows. The caller
     * owns and must close the returned cursor; it is null if opening the database or running the
     * query throws.
     */
    public Cursor loadDataForUpload() {
        Cursor csr = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT staff_id, the_date, log_mode, staff_image, loc_id FROM " + ATTENDANCE_TABLE + " " +
                    "WHERE datetime(the_date) > (SELECT datetime(settings_value) FROM " + APP_SETTINGS + " WHERE settings_key='sync_date')";
            csr = db.rawQuery(query, new String[]{});
        } catch (Exception e) {
        }
        return csr;
    }


    /**
     * Returns every attendance row with all columns used for backup; the caller owns and closes
     * the cursor. It is null when the query fails, in which case the error has already been
     * logged.
     */
    public Cursor loadDataForBackup() {
        Cursor csr = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT staff_id, the_date, log_mode, staff_image, loc_id, op_mode, cc, e_id, app_version, att_id, pic_upload_tag FROM " + ATTENDANCE_TABLE;
            csr = db.rawQuery(query, new String[]{});
        } catch (Exception e){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> loadDataForBackup -> "+getClass().getName()+new Date()+" >>> "+e.toString());
        }
        return csr;
    }

    /**
     * Same as the two-argument form with a null date, so the map is filled with today's attendance
     * for all employees.
     */
    public HashMap<String, EmpData> loadOCDStaffs(HashMap<String, EmpData> data) {
        return loadOCDStaffs(data, null);
    }

    public int getLastLogMode() {
        Message message = Message.obtain();
        int res = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> getLastLogMode -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return res;
    }

    /**
     * Loads just the employee whose staff_id equals sid, with any excuse covering the date, and
     * merges the result into the caller's map, which is both changed and returned. The key is the
     * lower-cased staff_name, so an entry already under that name is replaced. No matching row
     * leaves the map unchanged.
     */
    public HashMap<String, EmpData> loadOCDStaffs(HashMap<String, EmpData> data, String sel_date, String sid){
        Message message = Message.obtain();

        String s_date = "now";
        if (sel_date != null) {
            s_date = sel_date;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String login_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=0 AND date(the_date)=date(?) ORDER BY the_date ASC";
            String logout_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=1 AND date(the_date)=date(?) ORDER BY the_date ASC";

            Cursor csr = db.rawQuery("SELECT staffs.rowid, staffs.staff_id, staff_name, alibis.the_excuse, alibis.from_date, alibis.to_date, alibis.a_id, staff_role, e_id, e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " staffs LEFT OUTER JOIN " +
                    "(SELECT the_excuse, from_date, to_date, staff_id, rowid AS a_id FROM " + EXCUSE_TABLE + " WHERE date(?) BETWEEN date(from_date) AND date(to_date)) alibis " +
                    "ON staffs.staff_id=alibis.staff_id WHERE staffs.staff_id=? ORDER BY staffs.staff_name ASC", new String[]{s_date, sid});

            // One employee can produce several rows when several excuses cover the date; each row
            // replaces the previous one under the same key, so the last row read wins.
            while (csr.moveToNext()) {

                EmpData ed = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4), csr.getString(5), csr.getString(6), csr.getString(7), ""+csr.getInt(8), csr.getInt(9));

                data.put(csr.getString(2).toLowerCase(), insertAttendanceData(ed, login_qstr, logout_qstr, new String[]{ed.getId(), s_date}, db));
            }
            csr.close();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> loadOCDStaffs -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return data;
    }

    /**
     * Loads every employee, whether or not they have attendance, with their excuse for the date.
     * Since keys are lower-cased names, two employees whose names differ only in case share one
     * entry, and the one later in name order replaces the other. The caller's map is changed and
     * returned; an exception part-way leaves the entries added so far.
     */
    public HashMap<String, EmpData> loadOCDStaffs(HashMap<String, EmpData> data, String sel_date) {
        Message message = Message.obtain();

        String s_date = "now";
        if (sel_date != null) {
            s_date = sel_date;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String login_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=0 AND date(the_date)=date(?) ORDER BY the_date ASC";
            String logout_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=1 AND date(the_date)=date(?) ORDER BY the_date ASC";

            Cursor csr = db.rawQuery("SELECT staffs.rowid, staffs.staff_id, staff_name, alibis.the_excuse, alibis.from_date, alibis.to_date, alibis.a_id, staff_role, e_id, e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " staffs LEFT OUTER JOIN " +
                    "(SELECT the_excuse, from_date, to_date, staff_id, rowid AS a_id FROM " + EXCUSE_TABLE + " WHERE date(?) BETWEEN date(from_date) AND date(to_date)) alibis " +
                    "ON staffs.staff_id=alibis.staff_id ORDER BY staffs.staff_name ASC", new String[]{s_date});

            while (csr.moveToNext()) {

                EmpData ed = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4), csr.getString(5), csr.getString(6), csr.getString(7), ""+csr.getInt(8), csr.getInt(9));

                data.put(csr.getString(2).toLowerCase(), insertAttendanceData(ed, login_qstr, logout_qstr, new String[]{ed.getId(), s_date}, db));
            }
            csr.close();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> loadOCDStaffs -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return data;
    }

    /**
     * Like the sid form of loadOCDStaffs but without the excuse join: the literal '' columns fill
     * the excuse slots so EmpData receives empty strings instead of nulls.
     */
    public HashMap<String, EmpData> loadQREmpsAttendance(HashMap<String, EmpData> data, String sel_date, String sid){
        Message message = Message.obtain();

        String s_date = "now";
        if (sel_date != null) {
            s_date = sel_date;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String login_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=0 AND date(the_date)=date(?) ORDER BY the_date ASC";
            String logout_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=1 AND date(the_date)=date(?) ORDER BY the_date ASC";

            String query = "SELECT staffs.rowid, staffs.staff_id, staff_name, '', '', '', '', staff_role, e_id, e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " staffs WHERE staffs.staff_id=? ORDER BY staffs.staff_name ASC";

            Cursor csr = db.rawQuery(query, new String[]{sid});

            while (csr.moveToNext()) {

                EmpData ed = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4), csr.getString(5), csr.getString(6), csr.getString(7), ""+csr.getInt(8), csr.getInt(9));

                data.put(csr.getString(2).toLowerCase(), insertAttendanceData(ed, login_qstr, logout_qstr, new String[]{ed.getId(), s_date}, db));
            }
            csr.close();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> loadQREmpsAttendance -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return data;
    }

    /**
     * Lists only employees who have at least one attendance row on any date. The per-employee
     * attendance is then limited to the selected date, so someone whose rows are all from other
     * days still appears, with no Attendance entries attached.
     */
    public HashMap<String, EmpData> loadQREmpsAttendance(HashMap<String, EmpData> data, String sel_date){
        Message message = Message.obtain();

        String s_date = "now";
        if (sel_date != null) {
            s_date = sel_date;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String login_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=0 AND date(the_date)=date(?) ORDER BY the_date ASC";
            String logout_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=1 AND date(the_date)=date(?) ORDER BY the_date ASC";

            String query = "SELECT staffs.rowid, staffs.staff_id, staff_name, '', '', '', '', staff_role, e_id, e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " staffs WHERE EXISTS(SELECT 1 FROM " + ATTENDANCE_TABLE + " WHERE staff_id=staffs.staff_id) ORDER BY staffs.staff_name ASC";

            Cursor csr = db.rawQuery(query, new String[]{});

            while (csr.moveToNext()) {

                EmpData ed = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4), csr.getString(5), csr.getString(6), csr.getString(7), ""+csr.getInt(8), csr.getInt(9));

                data.put(csr.getString(2).toLowerCase(), insertAttendanceData(ed, login_qstr, logout_qstr, new String[]{ed.getId(), s_date}, db));
            }
            csr.close();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> loadQREmpsAttendance -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return data;
    }

    /**
     * Wraps key in % on both sides, so it matches any part of the name or staff_id; SQLite's LIKE
     * ignores case for ASCII letters. Only employees with some attendance row are included, and
     * each entry is filled with the selected date's attendance.
     */
    public HashMap<String, EmpData> searchQREmpsAttendance(HashMap<String, EmpData> data, String sel_date, String key){
        Message message = Message.obtain();

        String s_date = "now";
        if (sel_date != null) {
            s_date = sel_date;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String login_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=0 AND date(the_date)=date(?) ORDER BY the_date ASC";
            String logout_qstr = "SELECT the_date, date(the_date), time(the_date) FROM " + ATTENDANCE_TABLE + " WHERE staff_id=? AND log_mode=1 AND date(the_date)=date(?) ORDER BY the_date ASC";

            String query = "SELECT staffs.rowid, staffs.staff_id, staff_name, '', '', '', '', staff_role, e_id, e_stat " +
                    "FROM " + EMPLOYEE_TABLE + " staffs WHERE EXISTS(SELECT 1 FROM " + ATTENDANCE_TABLE + " WHERE staff_id=staffs.staff_id) AND (staff_name LIKE ? OR staffs.staff_id LIKE ?) ORDER BY staffs.staff_name ASC";

            String pattern = "%" + key + "%";
            Cursor csr = db.rawQuery(query, new String[]{pattern, pattern});

            while (csr.moveToNext()) {

                EmpData ed = new EmpData("" + csr.getInt(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4), csr.getString(5), csr.getString(6), csr.getString(7), ""+csr.getInt(8), csr.getInt(9));

                data.put(csr.getString(2).toLowerCase(), insertAttendanceData(ed, login_qstr, logout_qstr, new String[]{ed.getId(), s_date}, db));
            }
            csr.close();
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> searchQREmpsAttendance -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return data;
    }

    /**
     * A null search_text lists every 'event' location; otherwise the same %text% pattern is tried
     * against six columns, and a row is kept if any of them matches. The result map is keyed by
     * the location id as a string. Only SQLException is caught, and a failure part-way returns the
     * events read so far.
     */
    public HashMap<String, Location> loadEventsData(String search_text){
        HashMap<String, Location> data = new HashMap<>();
        Message message = Message.obtain();

        String constraint = "";
        String[] search_args = new String[]{};
        if (search_text != null) {
            constraint = "AND (location_name LIKE ? OR venue LIKE ? OR organizer LIKE ? OR duration LIKE ? OR location_address LIKE ? OR location_code LIKE ?)";
            String pattern = "%" + search_text + "%";
            search_args = new String[]{pattern, pattern, pattern, pattern, pattern, pattern};
        }

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor csr = db.rawQuery("SELECT location_id," +
                    "location_name," +
                    "location_code," +
                    "venue," +
                    "location_address," +
                    "duration," +
                    "organizer," +
                    "notes " +
                    "FROM " + LOCATION_TABLE + " " +
                    "WHERE loc_type='event' " +
                    constraint + " " +
                    "ORDER BY location_id ASC", search_args);

            // For each event, two COUNT queries run: registrants are rows in MSC_USER_REG_LOC and
            // participants are attendance rows with that loc_id. A COUNT always returns one row,
            // so the fallback to 0 only covers a cursor that yields no row.
            while (csr.moveToNext()){
                Cursor csr2 = db.rawQuery(
                        "SELECT COUNT(usr) FROM " + MSC_USER_REG_LOC + " WHERE loc_id=" + csr.getInt(0), new String[]{}
                );
                Cursor csr3 = db.rawQuery(
                        "SELECT COUNT(staff_id) FROM " + ATTENDANCE_TABLE + " WHERE loc_id=" + csr.getInt(0), new String[]{}
                );
                Location l = new Location();
                l.id = csr.getInt(0);
                l.name = csr.getString(1);
                l.code = csr.getString(2);
                l.venue = csr.getString(3);
                l.address = csr.getString(4);
                l.duration = csr.getString(5);
                l.organizer = csr.getString(6);
                l.notes = csr.getString(7);
                l.registrants = csr2.moveToNext() ? csr2.getInt(0) : 0;
                l.participants = csr3.moveToNext() ? csr3.getInt(0) : 0;

                data.put(""+l.id, l);

                csr2.close();
                csr3.close();
            }
            csr.close();
        } catch (SQLException exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> loadEventsData -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }

        return data;
    }

    /**
     * Convenience form that binds a single staff_id argument; the query strings must therefore
     * contain exactly one placeholder.
     */
    private EmpData insertAttendanceData(EmpData data, String login_query, String logout_query, String staff_id, SQLiteDatabase db) throws Exception {
        return insertAttendanceData(data, login_query, logout_query, new String[]{staff_id}, db);
    }

    /**
     * Builds a map from date to Attendance. Each login row goes to the morning slot when its time
     * is before MainActivity.AM, and to the afternoon slot otherwise. Each logout row is attached
     * only if a login already created that date's entry; logouts without a login that day are
     * dropped. Parse failures from the date formats propagate to the caller as exceptions.
     */
    private EmpData insertAttendanceData(EmpData data, String login_query, String logout_query, String[] id_arg, SQLiteDatabase db) throws Exception {
        Cursor csr_in = db.rawQuery(login_query, id_arg);

        HashMap<String, Attendance> maps = new HashMap<>();

        while (csr_in.moveToNext()) {

            Date log_in_time = MainActivity.TIME_FORMAT.parse(csr_in.getString(2));
            // Column 1 is date(the_date), so all rows from the same day share one Attendance
            // entry.
            Attendance a = maps.get(csr_in.getString(1));

            if (log_in_time.compareTo(MainActivity.AM) < 0) {
                // The first login of a date creates the entry with the other slots as empty
                // strings. Rows arrive in ascending time order, so a later login that falls in the
                // same slot overwrites it with that later timestamp; for example, two morning
                // logins leave the second one.
                if (a == null) {
                    maps.put(csr_in.getString(1), new Attendance(csr_in.getString(0), "", "", "", MainActivity.DATE_FORMAT.parse(csr_in.getString(1))));
                } else {
                    a.setLogin_am(csr_in.getString(0));
                }
            } else {
                if (a == null) {
                    maps.put(csr_in.getString(1), new Attendance("", csr_in.getString(0), "", "", MainActivity.DATE_FORMAT.parse(csr_in.getString(1))));
                } else {
                    a.setLogin_pm(csr_in.getString(0));
                }
            }
        }

        Cursor csr_out = db.rawQuery(logout_query, id_arg);
        while (csr_out.moveToNext()) {
            Date log_out_time = MainActivity.TIME_FORMAT.parse(csr_out.getString(2));
            Attendance a = maps.get(csr_out.getString(1));
            // Logouts at or before MainActivity.PM go to the morning logout slot when the entry
            // has a non-null morning login, and to the afternoon slot otherwise; later logouts
            // always go to the afternoon slot.
            if (log_out_time.compareTo(MainActivity.PM) <= 0) {
                if (a != null) {
                    if (a.getLogin_am() != null) {
                        a.setLogout_am(csr_out.getString(0));
                    } else {
                        a.setLogout_pm(csr_out.getString(0));
                    }
                }
            } else {
                if(a != null) {
                    a.setLogout_pm(csr_out.getString(0));
                }
            }
        }

        // Adds Attendance entries only when at least one login matched; otherwise the EmpData is
        // returned unchanged.
        if (!maps.isEmpty()) {
            data.addAllAttendance(maps.values());
        }

        csr_in.close();
        csr_out.close();
        return data;
    }

    /**
     * Valid only right after insertData, and shared by all callers of this helper.
     */
    public long getLast_row_id() {
        return last_row_id;
    }

    /**
     * Returns true only for a positive row id. A row the platform rejects gives -1, which is also
     * stored in last_row_id; an exception leaves last_row_id at its previous value and returns
     * false.
     */
    public boolean insertData(String table_name, ContentValues cvs) {
        long ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ret = db.insert(table_name, null, cvs);
            last_row_id = ret;
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> insertData @ table -> "+table_name+" -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return ret > 0;
    }

    /**
     * Replaces the row on a duplicate key.
     */
    public boolean replaceData(String table_name, ContentValues cvs) {
        // A positive return means the row was written, either as a new row or in place of one with
        // the same key.
        long ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ret = db.replace(table_name, null, cvs);
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> replaceData @ table -> "+table_name+" -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return ret > 0;
    }

    /**
     * True when at least one row was deleted. A null where clause passed on to
     * SQLiteDatabase.delete removes every row in the table.
     */
    public boolean deleteData(String table_name, String where, String[] args){
        long ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ret = db.delete(table_name, where, args);
        }catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> deleteData @ table -> "+table_name+" -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return ret > 0;
    }

    /**
     * Targets a single row by its SQLite rowid, passed as a string; true only when a row with that
     * rowid existed and was updated.
     */
    public boolean updateData(String table_name, ContentValues cvs, String row) {
        long ret = 0;
        try{
            SQLiteDatabase db = getWritableDatabase();
            ret = db.update(table_name, cvs, "rowid=?", new String[]{row});
        }catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> updateData @ table -> "+table_name+" -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return ret > 0;
    }

    /**
     * where_column is placed directly into the SQL text, and only the value is bound.
     * CONFLICT_IGNORE skips an update that would break a constraint, such as the unique staff_id,
     * instead of failing; that case returns false.
     */
    public boolean updateEmployee(ContentValues cvs, String where_column, String where_value) {
        long ret = 0;
        try{
            SQLiteDatabase db = getWritableDatabase();
            ret = db.updateWithOnConflict(EMPLOYEE_TABLE, cvs, where_column+"=?", new String[]{where_value}, SQLiteDatabase.CONFLICT_IGNORE);
        }catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> updateEmployee -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return ret > 0;
    }

    /**
     * Uses SQLite's REPLACE conflict rule: a row with the same unique staff_id is deleted and the
     * new values inserted as a fresh row, so columns missing from cvs go back to their defaults.
     * where_column and where_value do not take part in the insert.
     */
    public boolean insertUpdateEmployee(ContentValues cvs, String where_column, String where_value) {
        long ret = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ret = db.insertWithOnConflict(EMPLOYEE_TABLE, null, cvs, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> updateEmployee -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }

        return ret > 0;
    }

    /**
     * Returns one upload entry for every attendance row, each carrying its e_id, staff_id and
     * image value, whatever its pic_upload_tag. Only SQLException is caught; on failure the
     * entries collected so far are returned.
     */
    public ArrayList<QRphoDataSync.StaffImageUpload> qrphoAttendanceImages() {
        Message message = Message.obtain();
        ArrayList<QRphoDataSync.StaffImageUpload> temp = new ArrayList<>();
        try{
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT staff_id, staff_image, e_id FROM " + ATTENDANCE_TABLE;
            Cursor csr = db.rawQuery(query, new String[]{});
            while (csr.moveToNext()) {
                String s_id = csr.getString(0);
                String img = csr.getString(1);
                String[] imgs = img.split("/");
                String e_id = csr.getString(2);
                temp.add(new QRphoDataSync.StaffImageUpload(e_id, s_id, img));
            }
            csr.close();
        } catch (SQLException exc){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("DBError: method -> qrphoAttendanceImages -> "+getClass().getName()+new Date()+" >>> "+exc.toString());
        }
        return temp;
    }
}
