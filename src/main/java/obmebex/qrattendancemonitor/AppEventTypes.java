/*
 * Names the device and app events the program can refer to: Wi-Fi and network changes, time and
 * date changes, several kinds of upload, image syncing, command fetches, app start, reboot and
 * airplane mode.
 */
package obmebex.qrattendancemonitor;

public enum AppEventTypes {
    WIFI_ON,
    WIFI_OFF,
    TIME_CHANGED,
    DATE_CHANGED,
    COMMANDS_FETCH,
    DEVICE_INFO_SYNC,
    UPLOADS_MANUAL,
    UPLOADS_SCHED,
    UPLOADS_COMMAND_EXEC,
    MISSING_IMAGES_SCHED,
    MISSING_IMAGES_COMMAND_EXEC,
    FORCE_UPLOAD_IMAGES,
    IMMEDIATE_UPLOAD,
    CONNECTED_TO_NETWORK,
    DISCONNECTED_FROM_NETWORK,
    CONNECTED_TO_INTERNET,
    DISCONNECTED_FROM_INTERNET,
    APP_STARTED,
    DEVICE_REBOOT,
    AIRPLANE_MODE_OFF,
    AIRPLANE_MODE_ON
}
