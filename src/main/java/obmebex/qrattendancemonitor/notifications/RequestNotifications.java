/*
 * Represents a leave-style request that carries a from date and a to date. The constructor fills
 * the inherited fields and registers both dates as the extra rqst_fr and rqst_to columns for
 * saveToDB. createNotification shows the date range as the collapsed text and the full message
 * when expanded.
 */
package obmebex.qrattendancemonitor.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import obmebex.qrattendancemonitor.R;

public class RequestNotifications extends QRphoNotifications {

    private String fromDate;
    private String toDate;

    public RequestNotifications(int entry_id, String type, String title, String message, String status, String from_date, String to_date, String created) {
        entryId = entry_id;
        this.type = type;
        this.title = title;
        this.message = message;
        fromDate = from_date;
        toDate = to_date;
        this.status = status;
        this.created = created;

        // Registered in the constructor so both dates are present whenever saveToDB is called
        // later.
        addToSaveData("rqst_fr", fromDate);
        addToSaveData("rqst_to", toDate);
    }

    public Notification createNotification(Context ct, String channel, Intent i) {

        final NotificationCompat.Builder notification = new NotificationCompat.Builder(ct, channel)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_qp_notif_logo)
                .setContentTitle(title)
                .setContentText(new StringBuffer("From: ").append(fromDate).append(" To: ").append(toDate))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if(i != null) {
            // Handled the same way as message notifications: request code 0, immutable, and an
            // existing matching PendingIntent is reused with its own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, i, PendingIntent.FLAG_IMMUTABLE);
            notification.setContentIntent(pendingIntent);
        }

        return notification.build();
    }

    @NonNull
    @Override
    public String toString() {
        return "Type: " + type + " Status: " + status + " Message: " + message;
    }
}
