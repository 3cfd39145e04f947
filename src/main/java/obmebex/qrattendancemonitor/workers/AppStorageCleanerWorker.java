package obmebex.qrattendancemonitor.workers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import obmebex.qrattendancemonitor.QRphoDBHelper;

/**
 * Cleans up internal qrpho data and cached images: everything in the cache directory, and the
 * private (files directory) copies of attendance photos the server has confirmed (pic_upload_tag
 * 1). Photos still waiting for upload are kept; the public photo copies and the database are not
 * touched. The number of deleted files is returned as "deleted".
 */
public class AppStorageCleanerWorker extends Worker {
    public static final String TAG = "AppStorageCleanerWorker";
    private Context context;
    private int deleted;

    public AppStorageCleanerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    private void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteContents(f);
            if (f.delete()) deleted++;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        deleteContents(context.getCacheDir());

        String query = "SELECT staff_image FROM qrpho_attendance WHERE pic_upload_tag=1";
        try (Cursor c = QRphoDBHelper.getInstance(context).getReadableDatabase().rawQuery(query, new String[]{})) {
            while (c.moveToNext()) {
                File internal_copy = new File(context.getFilesDir(), new File(c.getString(0)).getName());
                if (internal_copy.isFile() && internal_copy.delete()) deleted++;
            }
        }
        Log.e(TAG, "Deleted files: " + deleted);
        return Result.success(new Data.Builder().putInt("deleted", deleted).build());
    }
}
