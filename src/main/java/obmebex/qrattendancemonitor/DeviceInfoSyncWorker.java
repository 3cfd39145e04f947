/*
 * Reports this device's hardware, OS, storage, app version and configured location to the server,
 * then reschedules itself for a day later. doWork calls uploadDeviceInfo, which posts only when
 * the settings table has no 'info_upload' row. doWork logs whether the response was HTTP 200, and
 * any exception is logged and swallowed. In every case doWork then replaces any pending
 * "DeviceInfoSync" work with a new request delayed one day and reports success, so the chain
 * continues even after a failed upload.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class DeviceInfoSyncWorker extends Worker {
    public static final String TAG = "DeviceInfoSyncWorker";
    private Context context;

    private StringBuilder execution_logs;

    /**
     * Static, so it is shared process-wide. This class only reads it.
     */
    public static String _DEV_IID_ = null; //Device Install ID

    public DeviceInfoSyncWorker(Context context, WorkerParameters workerParams){
        super(context, workerParams);

        this.context = context;

        execution_logs = new StringBuilder();
    }

    /**
     * Returns the HTTP status code of the upload. It returns -1 when no upload was attempted
     * because an 'info_upload' setting already exists.
     */
    private int uploadDeviceInfo()throws Exception{

        int res = -1;

        Log.e("DeviceInfo: ","Preparing device info for upload...");

        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);

        SQLiteDatabase sqlite = helper.getReadableDatabase();

        HashMap<String, String> settings = helper.loadAppSettings();

        String iid = settings.get("device_install_id");

        String mac_ids = settings.get("MAC_IDS");

        Cursor csr = sqlite.rawQuery("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='info_upload'", new String[]{});

        // The app_location setting is cast to an integer to pick the location row. COALESCE
        // prefers location_name_full and falls back to location_name when the full name is NULL.
        // If no row matches, the name used below is "".
        Cursor loc_csr = sqlite.rawQuery("SELECT COALESCE(location_name_full, location_name) FROM qrpho_location WHERE location_id=(SELECT CAST(settings_value AS INTEGER) FROM qrpho_app_settings WHERE settings_key='app_location')", new String[]{});

        // The request is built and sent only when the 'info_upload' query found no row.
        if(csr.getCount() < 1){

            Log.e("DeviceInfo: ", "No cached info found, extracting hardware info...");

            HttpsURLConnection conn = (HttpsURLConnection) new URL(QRphoDataSync.SERVER_URL + "wp-admin/admin-ajax.php").openConnection();

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");

            conn.setRequestProperty("Connection", "Keep-Alive");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.setRequestMethod("POST");

            conn.setDoOutput(true);

            String os_code =  Build.VERSION.CODENAME;

            String os_version = Build.VERSION.RELEASE;

            String loc_name = loc_csr.moveToNext() ? loc_csr.getString(0) : "";

            StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());

            // The block count times the block size is computed as a long and then stored as a
            // float. For example, 1,000,000 blocks of 4096 bytes gives 4.096e9 bytes, which
            // becomes "4.1 Gb" after dividing by 1E09. These are decimal gigabytes, not binary
            // ones.
            float totalDiskSpace = statFs.getBlockCountLong() * statFs.getBlockSizeLong();

            float availableDiskSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();

            // The pattern gives one or two decimals with thousands grouping, and HALF_UP rounding
            // decides the last digit.
            DecimalFormat decform = new DecimalFormat("###,##0.0#");

            decform.setRoundingMode(RoundingMode.HALF_UP);

            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

            // The action field selects the server-side handler. mac is sent empty when no MAC_IDS
            // setting exists. Both storage values carry a " Gb" suffix. device_id becomes the text
            // "null" if the install id setting is absent.
            String post_data = "action=upload_device_info&" +
                    "dvc=" + Build.DEVICE + "&" +
                    "brd=" + Build.BRAND  + "&" +
                    "mdl=" + Build.MODEL  + "&" +
                    "prd=" + Build.PRODUCT + "&" +
                    "mfr=" + Build.MANUFACTURER + "&" +
                    "mac=" + (mac_ids != null && !mac_ids.isEmpty() ? mac_ids : "") + "&" +
                    "osv=" + os_version + "&" +
                    "osc=" + os_code + "&" +
                    "qrv=" + MainActivity.VERSION + "&" +
                    "osn=" + getAndroidOSVersionName() + "&" +
                    "loc=" + loc_name + "&" +
                    "storage_total=" + decform.format((totalDiskSpace / 1E09F)) + " Gb&" +
                    "storage_unused=" + decform.format((availableDiskSpace / 1E09F))  + " Gb&" +
                    "device_id=" + iid;

            Log.e("DeviceInfo2:", _DEV_IID_);

            bos.write(post_data);

            bos.flush();

            bos.close();

            // getResponseCode sends the request and waits for the status line. The response body
            // is not read.
            res = conn.getResponseCode();

        }

        csr.close();

        loc_csr.close();

        return res;
    }

    /**
     * Maps the running SDK level to its release nickname, for example both Lollipop levels give
     * "Lollipop". Any level not listed, including those before KitKat or after Q, gives "".
     */
    public static String getAndroidOSVersionName(){
        String os_name = "";

        switch(Build.VERSION.SDK_INT){
            case Build.VERSION_CODES.KITKAT:
                os_name = "Kitkat";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                os_name = "Lollipop";
                break;
            case Build.VERSION_CODES.M:
                os_name = "Marshmallow";
                break;
            case Build.VERSION_CODES.N:
            case Build.VERSION_CODES.N_MR1:
                os_name = "Nougat";
                break;
            case Build.VERSION_CODES.O:
            case Build.VERSION_CODES.O_MR1:
                os_name = "Oreo";
                break;
            case Build.VERSION_CODES.P:
                os_name = "Pie";
                break;
            case Build.VERSION_CODES.Q:
                os_name = "Android Q";
                break;
        }

        return os_name;
    }

    /**
     * Returns the stored MAC_IDS setting, or the fixed default string when that setting is null or
     * empty.
     */
    public static String getMacAddress(Context context) {

        String mac = "00:00:00:00:00:00";

        String mac_ids = QRphoSettingsObj.getInstance(context).qrphoGetAppSettings("MAC_IDS");

        if(mac_ids != null && !mac_ids.isEmpty()){
            mac = mac_ids;
        }

        return mac;
    }

    @NonNull
    @Override
    public Result doWork() {

        try {

            Log.e("DeviceInfo: ","" + (uploadDeviceInfo() == HttpURLConnection.HTTP_OK));

        }catch (Exception e){
            Log.e("DeviceInfo: ","" + e.toString());
        }

        // REPLACE cancels any pending "DeviceInfoSync" request, so only one delayed run stays
        // queued. This line sits after the try block, so it runs whether or not the upload threw.
        WorkManager.getInstance(context).enqueueUniqueWork("DeviceInfoSync", ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(DeviceInfoSyncWorker.class).setInitialDelay(1, TimeUnit.DAYS).build());

        // Always reports success, so WorkManager never retries a run itself. Repetition comes only
        // from the request enqueued above.
        return Result.success();
    }
}
