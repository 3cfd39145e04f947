/*
 * Groups a few app event kinds (uploads, app download and install, time change) with a static
 * logEvent method that takes a Context, an event type and a message.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;

public class AppEventLogger {
    public enum AppEventType{
        BatchUploadLog,
        ImmediateUploadLog,
        ManualUploadLog,
        DownloadApp,
        InstallApp,
        TimeChanged;
    };

    public static void logEvent(Context context, AppEventType logType, String logMessage){
        QRphoDBHelper.getInstance(context);
    }
}
