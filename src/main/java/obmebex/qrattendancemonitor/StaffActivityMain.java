/*
 * Shows the staff member's name, organisation and role, and the login and logout QR images, all
 * read from qrpho_app_settings. The activity reads the settings once in onCreate. The nested
 * worker signs in again with the stored SERVER_URL, wp_username and wp_userpass, and writes the
 * returned fields back under the same keys. A refreshed value therefore appears only the next time
 * the activity is created. In user mode the worker also writes the user's employee row.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import obmebex.qrattendancemonitor.data.LoginDataSource;
import obmebex.qrattendancemonitor.data.model.LoggedInUser;

/**
 * Main screen of staff access mode: the signed-in staff member and the login and logout QR codes
 * stored by the staff access login, for a kiosk to scan.
 */
public class StaffActivityMain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_main);

        HashMap<String, String> settings = QRphoDBHelper.getInstance(this).loadAppSettings();
        ((TextView) findViewById(R.id.staff_main_name)).setText(settings.get("op_mode_name"));
        ((TextView) findViewById(R.id.staff_main_org)).setText(settings.get("qr_org_name"));
        ((TextView) findViewById(R.id.staff_main_role)).setText(settings.get("qr_user_role"));

        // The settings hold file paths; a missing file leaves the image empty.
        String login_qr = settings.get("qr_photo_url_login");
        String logout_qr = settings.get("qr_photo_url_logout");
        // A null path skips the view entirely and leaves its current image in place.
        if (login_qr != null)
            ((ImageView) findViewById(R.id.staff_main_qr_login)).setImageBitmap(BitmapFactory.decodeFile(login_qr));
        if (logout_qr != null)
            ((ImageView) findViewById(R.id.staff_main_qr_logout)).setImageBitmap(BitmapFactory.decodeFile(logout_qr));
    }

    /**
     * Fetches the signed-in user's data again with the stored wp_username / wp_userpass and stores
     * it under the same settings keys the login did. User mode signs in as a user, every other mode
     * as staff access.
     */
    public static class UserDataSyncWorker extends Worker {
        /**
         * Kept from the constructor so doWork can reach the database and the error logger.
         */
        private Context context;

        public UserDataSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            this.context = context;
        }

        /**
         * Wraps one key and value as a settings_key/settings_value pair for qrpho_app_settings and
         * hands it to replaceData, the same call the employee row goes through.
         */
        private void putSetting(QRphoDBHelper sql, String key, String value) {
            ContentValues cv = new ContentValues();
            cv.put("settings_key", key);
            cv.put("settings_value", value);
            sql.replaceData("qrpho_app_settings", cv);
        }

        @NonNull
        @Override
        public Result doWork() {
            QRphoDBHelper sql = QRphoDBHelper.getInstance(context);
            HashMap<String, String> settings = sql.loadAppSettings();
            // The equals is called on the literal, so a missing operational_mode is safe and gives
            // 2 (staff access); only user_mode gives 1.
            int login_for = "user_mode".equals(settings.get("operational_mode")) ? 1 : 2;

            obmebex.qrattendancemonitor.data.Result<LoggedInUser> result;
            try {
                // execute().get() starts the sign-in and blocks this worker's background thread
                // until its Result is ready.
                result = new LoginDataSource().authUserMode(settings.get("SERVER_URL"), settings.get("wp_username"),
                        settings.get("wp_userpass"), login_for).execute().get();
            } catch (Exception e) {
                // Any exception, including interruption or a failed task, is logged and ends this
                // run as failure.
                ErrorLogger.getInstance(context).writeToErrorLogToDB("UserDataSyncWorker: " + e.toString());
                return Result.failure();
            }
            // An Error, or a null result, also fails the run, and no setting is rewritten.
            if (!(result instanceof obmebex.qrattendancemonitor.data.Result.Success)) {
                return Result.failure();
            }

            // Each value is stored under the key the login used, so readers such as onCreate above
            // find the refreshed data in the same place.
            LoggedInUser user = ((obmebex.qrattendancemonitor.data.Result.Success<LoggedInUser>) result).getData();
            putSetting(sql, "op_mode_id", user.getUserId());
            putSetting(sql, "op_mode_name", user.getDisplayName());
            putSetting(sql, "wp_username", user.getUserName());
            putSetting(sql, "wp_userpass", user.getUserPassword());
            putSetting(sql, "qr_user_role", user.getQRUserRole());
            putSetting(sql, "qr_user_branch", user.getQRUserBranch());
            putSetting(sql, "qr_entry_id", user.getQREntryID());
            putSetting(sql, "qr_org_name", user.getQROrgName());
            putSetting(sql, "qr_profpic_url", user.getStaffPhoto());
            putSetting(sql, "wp_userid", user.getWpUserID());
            putSetting(sql, "qr_photo_url", user.getStaffQRURL());
            putSetting(sql, "qr_photo_url_login", user.getLoginQR());
            putSetting(sql, "qr_photo_url_logout", user.getLogoutQR());
            // putSetting takes a String, so isAllowedAccess yields the String form of the flag.
            putSetting(sql, "allowed_access", user.isAllowedAccess());

            // The user mode login also keeps the user's own employee row.
            if (login_for == 1) {
                ContentValues cvu = new ContentValues();
                cvu.put("e_id", user.getQREntryID());
                cvu.put("staff_id", user.getUserId());
                cvu.put("staff_name", user.getDisplayName());
                cvu.put("staff_role", user.getQRUserRole());
                // Device-local time, in the same yyyy-MM-dd HH:mm:ss shape as the other stored
                // timestamps.
                cvu.put("insert_update_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                cvu.put("allow_user_mode", "1");
                cvu.put("e_stat", "1");
                sql.replaceData("qrpho_employee", cvu);
            }
            // Success is returned with no output data.
            return Result.success();
        }
    }
}
