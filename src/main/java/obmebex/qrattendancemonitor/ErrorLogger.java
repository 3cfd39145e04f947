/*
 * Sends error messages to logcat and to the qrpho_error_logs table through one shared instance
 * that holds the database helper.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public class ErrorLogger {
    public static final String TAG = "ErrorLogger";
    private static ErrorLogger INSTANCE = null;
    private QRphoDBHelper db;

    private ErrorLogger(Context c) {
        db = QRphoDBHelper.getInstance(c);
    }

    /**
     * The static path uses the shared INSTANCE, so getInstance or createInstance must run first or
     * this throws NullPointerException.
     */
    public static void writeToErrorLog(String err) {
        Log.e("QRPHO:::", err);
        ContentValues cv = new ContentValues();
        cv.put("error_message", err);
        INSTANCE.db.insertData("qrpho_error_logs", cv);
    }

    public void writeToErrorLogToDB(String err) {
        Log.e("QRPHO:::", err);
        ContentValues cv = new ContentValues();
        cv.put("error_message", err);
        db.insertData("qrpho_error_logs", cv);
    }

    public static ErrorLogger getInstance(Context c) {
        // A new instance is built when none exists or its helper is null; createInstance always
        // replaces the shared one.
        return INSTANCE == null || INSTANCE.db == null ? createInstance(c) : INSTANCE;
    }

    public static ErrorLogger createInstance(Context c) {
        INSTANCE = new ErrorLogger(c);
        return INSTANCE;
    }
}
