/*
 * Records app events as a type name and message in qrpho_event_logs, echoing the message to
 * logcat, through one lazily created shared instance.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public class EventLogger {
    public static final String TAG = "EventLogger";
    private static EventLogger INSTANCE = null;
    private QRphoDBHelper db;

    private EventLogger(Context c) {
        db = QRphoDBHelper.getInstance(c);
    }

    public static EventLogger getInstance(Context c) {
        return INSTANCE == null ? createInstance(c): INSTANCE;
    }

    public static EventLogger createInstance(Context c) {
        INSTANCE = new EventLogger(c);
        return INSTANCE;
    }

    /**
     * The type is stored by its toString text, so renaming a constant changes what new rows hold.
     */
    public void writeEventToDB (AppEventTypes type, String msg) {
        Log.e("QRPHO:::", msg);
        ContentValues cv = new ContentValues();
        cv.put("event_type", type.toString());
        cv.put("event_message", msg);
        db.insertData("qrpho_event_logs", cv);
    }
}
