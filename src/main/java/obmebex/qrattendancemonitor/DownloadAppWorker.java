/*
 * Downloads an APK from the "download_url" input into the public Downloads folder and returns its
 * absolute path as the "file_path" output. The file name comes from the optional "target_app"
 * input, with "qrpho" as the default, which gives "qrpho-app.apk". Any existing file with that
 * name is deleted first. An exception during the transfer makes WorkManager retry the whole job,
 * which starts again from the delete.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAppWorker extends Worker {

    private Context context;

    private Handler handler;

    public DownloadAppWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;

        handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public Result doWork() {

        Data input_data = getInputData();

        String download_url = input_data.getString("download_url");

        // containsKey tells an absent key apart from a present one. Only an absent key falls back
        // to "qrpho".
        String target_app = input_data.getKeyValueMap().containsKey("target_app") ? input_data.getString("target_app") : "qrpho";

        File apk_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), target_app + "-app.apk");

        if(apk_file.exists()){
            apk_file.delete();
        }

        try {

            URL url = new URL(download_url);

            URLConnection connection = url.openConnection();

            connection.connect();

            // The length is used only for the progress figure logged after the copy.
            int lengthOfFile = connection.getContentLength();

            // The bytes are read from a stream opened by url.openStream(), not from the connection
            // opened above.
            InputStream in_stream = new BufferedInputStream(url.openStream());

            FileOutputStream out_stream = new FileOutputStream(apk_file);

            byte data[] = new byte[1024];

            long total = 0;
            int count;

            // Copies in 1 KB chunks until read returns -1 at end of stream. total counts every
            // byte written.
            while((count = in_stream.read(data)) != -1){
                total += count;

                out_stream.write(data, 0, count);
            }

            // The percentage is 100 times total divided by the length, in long arithmetic. For
            // example, 512000 bytes received of 512000 logs 100.
            Log.e("DownloadStat:", (int) (100 * total / lengthOfFile) + "");

            out_stream.flush();
            out_stream.close();
            in_stream.close();

        }catch (Exception e){
            Log.e("Download Error", e.toString());
            // Returning retry makes WorkManager run the job again. The next attempt deletes
            // whatever partial file this one left behind.
            return Result.retry();
        }

        return Result.success(new Data.Builder().putString("file_path", apk_file.getAbsolutePath()).build());
    }
}
