/*
 * Background job that packs staff attendance images into one zip archive and posts it to the
 * server. doWork builds the image list in one of two ways: from the paired staff_ids and
 * image_paths input strings, or, when no paths are given, from the local database. compressImages
 * then writes the archive and sendZipFile uploads it. The archive file is deleted whatever the
 * outcome. An exception asks WorkManager to retry the work, and a final HTTP status other than 200
 * marks the work as failed.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadBatchLogImagesWorker extends Worker
{
    private Context context;
    private Handler handler;

    public UploadBatchLogImagesWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
        this.context = context;
        // Bound to the main looper so notifySystem can post notification work from the worker
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reads the whole zip into memory, Base64-encodes it and URL-encodes the result. It posts that
     * as the zip_data form field, together with the file name and the upload_img_cleanup_zip
     * action, and returns the last HTTP status code received.
     */
    private int sendZipFile(File zip_file, String SERVER_URL) throws Exception
    {
        // Upload Images
        int max_retry = 2, retry_count = 0;
        int response;
        // At most two attempts are made. A 200 sets retry_count to 100, which ends the loop. A
        // first failure makes the count 1 and repeats the request; a second failure makes it 2,
        // ends the loop and returns that failure code.
        do
        {
            HttpsURLConnection conn = (HttpsURLConnection)new URL(SERVER_URL + "wp-admin/admin-ajax.php").openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zip_file));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bis.read(buffer)) != -1) bas.write(buffer, 0, read);
            bos.write("zip_data=" + URLEncoder.encode(Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + zip_file.getName() + "&action=upload_img_cleanup_zip");
            bos.flush();

            response = conn.getResponseCode();
            if (response == HttpsURLConnection.HTTP_OK)
                retry_count = 100;
            else
            {
                retry_count++;
                if (retry_count > max_retry)
                    Log.e("UploadBatchLogImages::", "Max Allowed Retry reached. Exiting Upload task.");
                else
                    Log.e("UploadBatchLogImages::", conn.getResponseMessage() + " --> Retrying...");
            }
            // Posted after every attempt, whatever the response code was.
            notifySystem("Upload Batch Log Images", "Zip Upload Finished.");
            Log.e("UploadBatchLogImages::", "Zip Upload Finished.");
            bos.close();
        }while (retry_count < max_retry);
        return response;
    }

    /**
     * Writes a zip into the app's files directory. Its name is the current date-time formatted by
     * TimeKeeper.DATETIME_FORMAT with every non-digit character removed.
     */
    private File compressImages(QRphoDBHelper sql_db, ArrayList<QRphoDataSync.StaffImageUpload> staff_images) throws IOException, JSONException
    {
        File file = new File(getApplicationContext().getFilesDir(), TimeKeeper.DATETIME_FORMAT.format(new Date()).replaceAll("\\D", ""));
        FileOutputStream out = new FileOutputStream(file);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        JSONArray arr = new JSONArray();
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry log_data = new ZipEntry("log_data");
        ZipEntry image_folder = new ZipEntry("img/");
        // The empty img/ directory entry is written first; each image is then stored as img/
        // followed by its file name.
        zip.putNextEntry(image_folder);
        zip.closeEntry();

        for (QRphoDataSync.StaffImageUpload staff_image: staff_images)
        {
            String eid = staff_image.getEntryId();
            String sid = staff_image.getStaffId();
            String img = staff_image.getFileName();
            ZipEntry e = new ZipEntry("img/" + img);
            FileInputStream fis = new FileInputStream(staff_image.getImageFile());
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            // A file that BitmapFactory cannot decode is skipped, so it gets neither an archive
            // entry nor a log_data record.
            if (bmp == null) continue;
            // One buffer is reused: it is reset for each image, then holds that image re-encoded
            // as JPEG at quality 50 until it is copied into the entry.
            bas.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, bas);
            zip.putNextEntry(e);
            zip.write(bas.toByteArray());
            zip.closeEntry();
            zip.flush();

            // One record per stored image, linking its entry id and staff id to the name used
            // under img/.
            JSONObject obj = new JSONObject();
            obj.put("e_id", eid);
            obj.put("staff_id", sid);
            obj.put("staff_image", img);
            arr.put(obj);
        }
        // log_data is written last and holds the JSON array text, with records such as
        // {"e_id":"","staff_id":"S1","staff_image":"a.jpg"} for an image passed in through the
        // input data.
        zip.putNextEntry(log_data);
        zip.write(arr.toString().getBytes());
        zip.closeEntry();
        zip.flush();
        bas.close();
        zip.close();
        return file;
    }

    /**
     * Builds and shows the notification on the main thread through handler. Every call uses
     * MainActivity.NOTIF_ID, so each new notification replaces the previous one with that id.
     */
    private void notifySystem(String title, String message)
    {
        handler.post(() -> {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_qp_notif_logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
        });
    }

    @Override
    public Result doWork()
    {
        // Both inputs are lists joined with the <<<>>> separator and are matched by index, so
        // staff_ids[i] belongs with image_paths[i].
        String[] staff_ids = getInputData().getString("staff_ids").split("<<<>>>");
        String[] image_paths = getInputData().getString("image_paths").split("<<<>>>");

        QRphoDBHelper sql_db = QRphoDBHelper.getInstance(context);
        String SERVER_URL = sql_db.loadAppSettings().get("SERVER_URL");
        ArrayList<QRphoDataSync.StaffImageUpload> images = new ArrayList<>();
        // First lets see if we have an update call first
        if (!image_paths[0].isEmpty())
        {
            for (int i=0; i<staff_ids.length; i++)
                if (!image_paths[i].isEmpty() && !staff_ids[i].isEmpty())
                    images.add(new QRphoDataSync.StaffImageUpload("", staff_ids[i], image_paths[i]));
        }
        else
            images = sql_db.qrphoAttendanceImages();

        File zipped_images = null;
        int upload_data_resp;
        try
        {
            zipped_images = compressImages(sql_db, images);
            upload_data_resp = sendZipFile(zipped_images, SERVER_URL);
        }
        catch (Exception exc)
        {
            // Any failure while zipping or sending is written to the database error log, and the
            // work is scheduled to be retried.
            ErrorLogger.getInstance(context).writeToErrorLogToDB("UploadBatchLogImages Error: " + new Date() + " >>> " + exc.toString());
            return Result.retry();
        }
        finally
        {
            // Runs after success, failure or an exception, so no archive is left in the files
            // directory.
            if (zipped_images != null && zipped_images.exists())
                zipped_images.delete();
        }

        // Only a final HTTP 200 counts as success; any other code fails the work without a retry.
        return upload_data_resp == HttpsURLConnection.HTTP_OK ? Result.success() : Result.failure();
    }
}
