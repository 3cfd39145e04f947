/*
 * Keeps app settings as key/value rows in the qrpho_app_settings table, reached through the shared
 * QRphoDBHelper behind a single static instance.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class QRphoSettingsObj {

    public static final String TAG = "QRphoSettingsObj";
    private static QRphoSettingsObj INSTANCE;
    private QRphoDBHelper db;

    /**
     * Every method goes through INSTANCE.db, so the most recently created instance's helper is
     * used, whichever object the method is called on.
     */
    public void qrphoPutAppSettings(String settings_key, String settings_value){
        ContentValues settings = new ContentValues();
        settings.put("settings_key", settings_key);
        settings.put("settings_value", settings_value);
        // With CONFLICT_REPLACE, writing a row that conflicts on a unique constraint replaces the
        // old row instead of failing.
        INSTANCE.db.getWritableDatabase().insertWithOnConflict("qrpho_app_settings", null, settings, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String qrphoGetAppSettingsOrDefault(String settings_key, String default_value){
        String ret = qrphoGetAppSettings(settings_key);
        return ret != null?ret:default_value;
    }

    public String qrphoGetAppSettings(String settings_key){
        // The whole settings map is loaded on each call, and a missing key gives null.
        HashMap<String, String> settings = INSTANCE.db.loadAppSettings();
        return settings.get(settings_key);
    }

    private QRphoSettingsObj(Context c){
        db = QRphoDBHelper.getInstance(c);
    }

    public static QRphoSettingsObj getInstance(Context c) {
        // A new instance is built when none exists or its helper is null. createInstance always
        // replaces the shared instance.
        return INSTANCE == null || INSTANCE.db == null ? createInstance(c) : INSTANCE;
    }

    public static QRphoSettingsObj createInstance(Context c) {
        return INSTANCE = new QRphoSettingsObj(c);
    }
}
