/*
 * Background WorkManager task that copies the app's own installed APK to qrpho-app-backup.apk in
 * the public Downloads folder. It then records that path in the qrpho_app_settings table under
 * app_backup_location. The download_url input is passed on unchanged as output data. On any
 * IOException the work asks WorkManager to retry instead of failing.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BackupAppWorker extends Worker {

    private Context context;
    private Handler handler;

    public BackupAppWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public Result doWork() {
        String download_url = getInputData().getString("download_url");

        // Database Instance initialize...
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        helper.loadAppSettings();

        // publicSourceDir is the path of the installed APK file, and that file is what gets
        // copied.
        File backup_apk = new File(context.getApplicationInfo().publicSourceDir);

        File destination = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "qrpho-app-backup.apk"
        );

        Log.e("DataDir", backup_apk.getName());

        try {
            FileInputStream fsi = new FileInputStream(backup_apk);

            // From API 26, java.nio Files is available and overwrites the target in one call.
            // Older versions use the manual stream copy below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Files.copy(backup_apk.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else{
                if(destination.exists())
                    if(destination.delete())
                        Log.e("BackupApp", "Previous backup app deleted.");

                // opened only after the previous backup is removed, so the copy is not written to a deleted file
                FileOutputStream fso = new FileOutputStream(destination);

                byte[] data = new byte[1024];
                int cnt = 0;

                // read returns -1 at end of file, and only cnt bytes are written on each pass. So
                // a final short chunk of, say, 300 bytes writes 300 bytes, not 1024.
                while((cnt = fsi.read(data)) != -1){
                    fso.write(data, 0, cnt);
                }

                fso.flush();
                fso.close();
                fsi.close();
            }

            // update the location path...
            ContentValues cv = new ContentValues();
            cv.put("settings_key", "app_backup_location");
            cv.put("settings_value", destination.getAbsolutePath());
            helper.replaceData("qrpho_app_settings", cv);
        } catch (IOException ioException) {
            Log.e("Backup", ioException.toString());

            // retry makes WorkManager schedule this work again later, instead of ending it as
            // failed.
            return Result.retry();
        }

        Data out = new Data.Builder()
                .putString("download_url", download_url)
                .build();

        return Result.success(out);
    }
}
