/*
 * Represents a plain text message notification. It copies its values into the inherited public
 * fields and turns them into a system notification whose collapsed text and expanded text are both
 * the message body.
 */
package obmebex.qrattendancemonitor.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import obmebex.qrattendancemonitor.R;

public class MessageNotifications extends QRphoNotifications {

    /**
     * The received field is not set here and stays null unless the caller assigns it, as
     * NotificationListAdapter does after loading a row.
     */
    public MessageNotifications(int entry_id, String type, String title, String message, String status, String created) {
        entryId = entry_id;
        this.title = title;
        this.type = type;
        this.message = message;
        this.status = status;
        this.created = created;
    }

    /**
     * Builds an auto-cancelling, maximum-priority, publicly visible notification on the given
     * channel id, grouped with the other app notifications. A tap action is attached only when an
     * intent is supplied.
     */
    public Notification createNotification(Context ct, String channel, Intent i) {

        final NotificationCompat.Builder notification = new NotificationCompat.Builder(ct, channel)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_qp_notif_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if(i != null) {
            // Uses request code 0 with FLAG_IMMUTABLE and no update flag, so the system reuses an
            // existing matching PendingIntent and keeps that one's extras rather than those of i.
            PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, i, PendingIntent.FLAG_IMMUTABLE);
            notification.setContentIntent(pendingIntent);
        }

        return notification.build();
    }

    @NonNull
    @Override
    public String toString() {
        return "Type: " + type + " Title: " + title  + " Message: " + message;
    }
}
