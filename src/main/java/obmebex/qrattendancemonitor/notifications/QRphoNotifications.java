/*
 * Base class for stored notifications. Subclasses fill the public fields and may register extra
 * columns through addToSaveData. saveToDB then writes the common columns plus those extras as one
 * row of qrpho_app_notifications.
 */
package obmebex.qrattendancemonitor.notifications;

import android.content.ContentValues;

import java.util.Date;

import obmebex.qrattendancemonitor.QRphoDBHelper;

public abstract class QRphoNotifications {

    public static String NOTIFICATION_GROUP = "qrpho.request.notifications.fromweb";

    public String type;
    public String title;
    public String message;
    public String status;
    public String created;
    public String received;
    public int entryId;

    private int id;
    private ContentValues save_data;

    /**
     * Assigned lazily from the current time in whole seconds and then kept; for example,
     * 12,345,678 ms gives 12,345.
     */
    public int getID() {
        if (id <= 0) {
            id = (int) (new Date().getTime() / 1000);
        }

        return id;
    }

    protected void addToSaveData(String key, String value) {
        if (save_data == null) {
            save_data = new ContentValues();
        }

        save_data.put(key, value);
    }

    /**
     * The received field is not written. save_data is reused across calls, so a second call
     * inserts the same values again.
     */
    public boolean saveToDB(QRphoDBHelper db) {
        if (save_data == null) {
            save_data = new ContentValues();
        }

        save_data.put("notif_id", entryId);
        save_data.put("type", type);
        save_data.put("title", title);
        save_data.put("message", message);

        save_data.put("status", status);
        save_data.put("created", created);

        return db.insertData("qrpho_app_notifications", save_data);
    }
}
