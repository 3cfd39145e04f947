/*
 * Runs as a background WorkManager job that uploads attendance records from a date range to the
 * configured server, then uploads the staff images those records reference. doWork loads settings
 * and location names and queries qrpho_attendance. It passes the cursor to compressToFile, which
 * writes one JSON zip and fills imgs as a side effect, and sendZipFile posts that zip. Only when
 * that post returns HTTP 200 does compressImages re-encode the images into zips and post each one
 * through sendImgZipFile. Images that cannot be read or decoded collect in skipped_items and are
 * handed to the com.qrpho.imagechecker package by intent. Progress text, execution_logs and errors
 * are shared by all steps and reported when the job ends.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.QRphoDataSync.StaffImageUpload;

public class UploadBatchLogDataWorker extends Worker {
    public static final String TAG = "UploadBatchLogDataWorker";
    /**
     * Key under which every setProgressAsync call publishes its status text, so observers read one
     * string that each step overwrites.
     */
    private static final String PROGRESS = "PROGRESS";

    private Context context;
    private Handler handler;
    /**
     * execution_logs gathers a CRLF-separated trace of each step and is written to the event log
     * once at the end of doWork.
     */
    private StringBuilder staff_ids, staff_imgs, execution_logs;
    /**
     * Exception texts from every stage; their count and joined text become the worker's output
     * data.
     */
    private ArrayList<String> errors = new ArrayList<>();
    /**
     * Images that could not be found, read or decoded; after uploading, doWork passes them to the
     * image checker app.
     */
    private ArrayList<StaffImageUpload> skipped_items = new ArrayList<>();
    /**
     * Filled from qrpho_location in doWork before compressToFile runs, which reads it to add
     * loc_name to each record.
     */
    private HashMap<Integer, String> locations;

    /**
     * Filled by compressToFile for each row with a non-empty image path, then consumed by
     * compressImages.
     */
    private ArrayList<StaffImageUpload> imgs;
    private Date curr_time;

    public UploadBatchLogDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // Bound to the main looper so notifySystem can build and post notifications from the main
        // thread while doWork runs on a worker thread.
        handler = new Handler(Looper.getMainLooper());
        imgs = new ArrayList<>();

        staff_ids = new StringBuilder();
        staff_imgs = new StringBuilder();
        execution_logs = new StringBuilder();

        locations = new HashMap<>();
    }

    /**
     * Writes images into zip files, each holding an empty img/ directory entry, the JPEG files
     * under img/ and a log_data JSON array describing them, and posts each full zip before
     * starting the next. Returns the path of every zip it created so the caller can delete
     * leftovers; upload status codes are not returned.
     */
    private ArrayList<String> compressImages(ArrayList<StaffImageUpload> images, String server_url, String prefix) {
        String fname;
        File file;
        ArrayList<String> file_urls = new ArrayList<>();

        execution_logs.append("Image Zipping Initiated.....\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Image Zipping Initiated....").build());
        String app_dir = context.getFilesDir().getPath();
        // The file name keeps only the digits of the formatted current time, after the caller's
        // prefix, e.g. a prefix of "zif_AABB_" followed by the timestamp digits.
        fname = TimeKeeper.DATETIME_FORMAT.format(new Date()).replaceAll("\\D", "");
        file = new File(app_dir, prefix + fname);
        JSONArray arr = new JSONArray();

        try {
            // The path is recorded before the file is opened, so doWork can still clean it up if
            // opening or writing fails.
            file_urls.add(file.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(file);
            ZipOutputStream zip = new ZipOutputStream(fos);
            ZipEntry log_data = new ZipEntry("log_data");
            ZipEntry img_dir = new ZipEntry("img/");

            zip.putNextEntry(img_dir);
            zip.closeEntry();
            int cnt = 1;
            for (StaffImageUpload siu : images) {
                Log.e("UBLDW::", "Image Count: " + cnt);
                // every 100 images are sent as a separate zip file
                if (cnt % 100 == 0) {
                    // cnt starts at 1 and rises only after an image is added, so rollover happens
                    // when the count of added images reaches 99, then 199, and so on: the first
                    // zip holds 99 images and later ones 100. The current batch gets its log_data
                    // entry and is closed before it is sent.
                    zip.putNextEntry(log_data);
                    zip.write(arr.toString().getBytes());
                    zip.closeEntry();
                    zip.flush();
                    zip.close();
                    arr = new JSONArray();

                    // The returned status is ignored here, so a failed image upload does not stop
                    // later batches.
                    sendImgZipFile(file, server_url);
                    if (file.exists() && file.delete()) {
                        String file_name = file.getName();
                        execution_logs.append("Performing Cleanup, removing file...").append(file_name).append("\r\n");
                        setProgressAsync(new Data.Builder().putString(PROGRESS, "Performing Cleanup, removing file..." + file_name).build());
                        Log.e("UBLDW::", "Performing Cleanup, removing file..." + file_name);
                    }

                    // A new file and stream replace the sent ones, and new ZipEntry objects are
                    // made because an entry cannot be reused in a different ZipOutputStream.
                    fname = TimeKeeper.DATETIME_FORMAT.format(new Date()).replaceAll("\\D", "");
                    file = new File(app_dir, prefix + fname);
                    file_urls.add(file.getAbsolutePath());
                    fos = new FileOutputStream(file);
                    zip = new ZipOutputStream(fos);

                    log_data = new ZipEntry("log_data");
                    img_dir = new ZipEntry("img/");

                    zip.putNextEntry(img_dir);
                    zip.closeEntry();
                }

                String eid = siu.getEntryId();
                String sid = siu.getStaffId();
                String img = siu.getFileName();

                try (ByteArrayOutputStream bas = new ByteArrayOutputStream()) {
                    File tgt_img = siu.getImageFile();
                    // Fallback location: a file with the same name directly inside the app's files
                    // directory.
                    File img_loc = new File(context.getFilesDir(), tgt_img.getName());

                    // Skipped only when neither the given file nor the fallback can be read;
                    // skipped items are not counted in cnt.
                    if ((!tgt_img.exists() || !tgt_img.canRead()) && (!img_loc.exists() || !img_loc.canRead())) {
                        skipped_items.add(siu);
                        continue;
                    }
                    // The given file is preferred; the fallback is used only when the given one is
                    // missing or unreadable.
                    if (!tgt_img.exists() || !tgt_img.canRead())
                        tgt_img = img_loc;

                    ZipEntry img_ze = new ZipEntry("img/" + img);
                    FileInputStream fis = new FileInputStream(tgt_img);
                    Bitmap bmp = BitmapFactory.decodeStream(fis);
                    if (bmp == null) {
                        skipped_items.add(siu);
                        continue;
                    }
                    // Each image is decoded and re-encoded as JPEG at quality 50 before being
                    // stored, whatever its source format.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, bas);
                    zip.putNextEntry(img_ze);
                    zip.write(bas.toByteArray());
                    zip.closeEntry();
                    zip.flush();

                    JSONObject obj = new JSONObject();
                    obj.put("e_id", eid);
                    obj.put("staff_id", sid);
                    obj.put("staff_image", img);
                    arr.put(obj);
                    // cnt counts only images actually written, which drives the batch rollover
                    // above.
                    cnt++;
                } catch (FileNotFoundException fnf) {
                    errors.add(fnf.toString());
                }
            }
            // Closes the final batch, which may hold only an img/ entry and an empty log_data
            // array if no image was added after the last rollover.
            zip.putNextEntry(log_data);
            zip.write(arr.toString().getBytes());
            zip.closeEntry();

            zip.flush();
            zip.close();
            sendImgZipFile(file, server_url);
        } catch (IOException io) {
            errors.add(io.toString());
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Image Zipping encountered io error.... " + io.toString());
        } catch (JSONException joe) {
            errors.add(joe.toString());
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Image Zipping encountered io error.... " + joe.toString());
        } finally {
            if (file.exists() && file.delete()) {
                fname = file.getName();
                execution_logs.append("Performing Cleanup, removing file...").append(fname).append("\r\n");
                setProgressAsync(new Data.Builder().putString(PROGRESS, "Performing Cleanup, removing file..." + fname).build());
                Log.e("UBLDW::", "Performing Cleanup, removing file..." + fname);
            }
        }

        execution_logs.append("Image Zipping Done....\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Image Zipping Done....").build());
        return file_urls;
    }

    /**
     * Posts one image zip as a URL-encoded form: the whole file is read into memory,
     * Base64-encoded and sent as zip_data, along with file_name and the upload_img_cleanup_zip
     * action. Returns the HTTP status, or 0 if an IOException occurred before a response was read.
     */
    private int sendImgZipFile(File zip_file, String server_url) {
        HttpsURLConnection conn;
        OutputStreamWriter bos;
        int response = 0;
        String fname = zip_file.getName();

        execution_logs.append("Uploading Zipped images file (").append(fname).append(" - ").append(zip_file.length()).append(" bytes").append(")..\r\n");
        try {
            URL url = new URL(server_url + "wp-admin/admin-ajax.php");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            ByteArrayOutputStream zip_bytes = new ByteArrayOutputStream();
            bos = new OutputStreamWriter(conn.getOutputStream());
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zip_file));
            byte[] data = new byte[1024];
            int read;
            while ((read = bis.read(data)) != -1) {
                zip_bytes.write(data, 0, read);
            }
            // Base64 output can contain '+', '/' and '=', so it is URL-encoded; file_name is
            // appended as it stands.
            bos.write("zip_data=" + URLEncoder.encode(Base64.encodeToString(zip_bytes.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + fname + "&action=upload_img_cleanup_zip");
            bos.flush();
            response = conn.getResponseCode();
            // The notification is sent once a status code has been read, whether or not that
            // status is 200.
            notifySystem("Upload Batch Log Images", "Zip Upload Finished.");
            execution_logs.append("Uploading of Zipped images file done....\r\n");
            bos.close();

        } catch (IOException io) {
            errors.add(io.toString());
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Zip Upload encountered io error.... " + io.toString());
        }

        return response;
    }

    /**
     * Posts a notification on the main thread; every call uses the same MainActivity.NOTIF_ID, so
     * each new notification replaces the previous one.
     */
    private void notifySystem(String title, String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIF_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_qp_notif_logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(MainActivity.NOTIF_ID, builder.build());
            }
        });
    }

    /**
     * Writes every cursor row as a JSON object into a single log_data entry, wrapped in an object
     * keyed by the device address, and returns the zip file. As a side effect it appends to imgs
     * one upload item per row that has an image path. Exceptions propagate to doWork, which
     * deletes the file.
     */
    private File compressToFile(Cursor csr, String iid) throws Exception {
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Zipping Log Data").build());
        execution_logs.append("Zipping Log Data....\r\n");
        String fname = MainActivity.obfuscate(TimeKeeper.DATETIME_FORMAT.format(new Date()).getBytes());
        File file = new File(context.getFilesDir(), fname);
        JSONArray arr = new JSONArray();
        FileOutputStream fos = new FileOutputStream(file);
        ZipOutputStream zip = new ZipOutputStream(fos);

        String sid = null, img = null, dt = null, op = null, cc1 = null, app_version = null, att_id = null, gps = null;
        int mode, location, e_id;
        String dev = DeviceInfoSyncWorker.getMacAddress(context);

        ZipEntry ze = new ZipEntry("log_data");
        zip.putNextEntry(ze);

        // Column indices follow the SELECT order in doWork: 0 staff_id, 1 the_date, 2 log_mode, 3
        // staff_image, 4 loc_id, 5 op_mode, 6 cc, 7 app_version, 8 att_id, 9 e_id, 10 gps;
        // changing that query means changing these indices.
        while (csr.moveToNext()) {
            sid = csr.getString(0);
            img = csr.getString(3);
            dt = csr.getString(1);
            op = csr.getString(5);
            cc1 = csr.getString(6);
            app_version = csr.getString(7);
            att_id = csr.getString(8);
            gps = csr.getString(10);
            e_id = csr.getInt(9);

            File f = new File(img);
            // cc2 is derived from the image file's byte length as text; File.length gives 0 for a
            // missing file, so cc2 is then built from "0".
            String cc2 = MainActivity.obfuscate((f.length() + "").getBytes());

            mode = csr.getInt(2);
            location = csr.getInt(4);

            JSONObject obj = new JSONObject();
            obj.put("staff_id", sid);
            obj.put("staff_image", img);
            obj.put("the_date", dt);
            obj.put("log_mode", mode);
            obj.put("loc_id", location);
            obj.put("op_mode", op);
            obj.put("cc1", cc1);
            obj.put("cc2", cc2);
            obj.put("app_version", app_version);
            obj.put("iid", iid);
            obj.put("att_id", att_id);
            obj.put("e_id", e_id);
            obj.put("gps", gps);
            // A loc_id missing from qrpho_location yields null here, and org.json's put with a
            // null value leaves loc_name out of the object.
            obj.put("loc_name", locations.get(location));
            arr.put(obj);

            // Rows without an image path produce no image upload item.
            if (img != null && !img.isEmpty())
                imgs.add(new StaffImageUpload("" + e_id, sid, img));
            Log.e("UBLDW", obj.toString());
        }
        JSONObject device_logs = new JSONObject();
        // All rows go under one key, so the upload is a single object mapping the device address
        // to the record array.
        device_logs.put(dev, arr);
        zip.write(device_logs.toString().getBytes());
        zip.closeEntry();
        zip.flush();
        zip.close();
        Log.e("Zip::", "Zip Finished. " + dev);
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Zipping Finished").build());
        execution_logs.append("Zipping Finished....\r\n");
        return file;
    }


    /**
     * Posts the attendance zip the same way sendImgZipFile does, but with the
     * upload_attendance_zip2 action, and lets any exception reach doWork. The returned status
     * decides the worker's result and whether images are uploaded.
     */
    private int sendZipFile(File zip_file, String server_url) throws Exception {
        String fname = zip_file.getName();
        URL url = new URL(server_url + "wp-admin/admin-ajax.php");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        ByteArrayOutputStream zip_bytes = new ByteArrayOutputStream();
        OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());

        execution_logs.append("Uploading Zip file (").append(fname).append(" - ").append(zip_file.length()).append(" bytes").append(")..\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Uploading Zip File").build());

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zip_file));
        byte[] data = new byte[1024];
        int read;
        while ((read = bis.read(data)) != -1) {
            zip_bytes.write(data, 0, read);
        }

        bos.write("zip_data=" + URLEncoder.encode(Base64.encodeToString(zip_bytes.toByteArray(), Base64.DEFAULT), "UTF-8") + "&file_name=" + fname + "&action=upload_attendance_zip2");

        bos.flush();
        int response = conn.getResponseCode();
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Uploading Zip File Finished.").build());
        execution_logs.append("Uploading Zip File Finished....\r\n");
        notifySystem("Zip Upload", "Zip Upload Finished.");
        bos.close();
        return response;
    }

    /**
     * Joins the collected errors with CRLF after each; with no errors the result is an empty
     * string.
     */
    public String errorString() {
        StringBuilder sb = new StringBuilder();
        for (String s : errors)
            sb.append(s).append("\r\n");
        return sb.toString();
    }

    /**
     * Steps run in a fixed order: settings and date range, busy-hour check, location load, data
     * zip and upload, image zips, skipped-image handoff, event log and notification.
     */
    @Override
    public Result doWork() {
        execution_logs.append("Starting Batch Uploading...\r\n");
        QRphoDBHelper helper = QRphoDBHelper.getInstance(context);
        SQLiteDatabase sqlite = helper.getReadableDatabase();
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Starting Batch Uploading...").build());

        HashMap<String, String> settings = helper.loadAppSettings();
        String server_url = settings.get("SERVER_URL");
        String iid = settings.get("device_install_id");
        String zip_upload_date = settings.get("zip_upload_date");

        int upload_data_resp = 0;

        Data input_data = getInputData();
        String mode = input_data.getString("mode");
        String dt_fr = input_data.getString("date_fr");
        String dt_to = input_data.getString("date_to");

        // B7D_ and B1M_ replace any given dates with a range from seven days or one month ago up
        // to today.
        if ("B7D_".equals(mode)) {//last 7 days
            Calendar cal_wkly = Calendar.getInstance();
            cal_wkly.add(Calendar.DATE, -7);
            dt_fr = TimeKeeper.DATE_FORMAT.format(cal_wkly.getTime());
            dt_to = TimeKeeper.DATE_FORMAT.format(new Date());
        } else if ("B1M_".equals(mode)) {
            Calendar cal_monthly = Calendar.getInstance();
            cal_monthly.add(Calendar.MONTH, -1);
            dt_fr = TimeKeeper.DATE_FORMAT.format(cal_monthly.getTime());
            dt_to = TimeKeeper.DATE_FORMAT.format(new Date());
        }
        // The busy-hour check is on unless the input sets perform_check to false.
        boolean perf_check = input_data.getBoolean("perform_check", true);
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        String dt = TimeKeeper.DATE_FORMAT.format(today);

        // Missing or empty bounds default to today, so with no input the query covers only today's
        // records.
        dt_fr = (dt_fr == null || dt_fr.isEmpty()) ? dt : dt_fr;
        dt_to = (dt_to == null || dt_to.isEmpty()) ? dt : dt_to;

        // Hours are compared on the 24-hour clock with both ends included, so 6:00 to 8:59, 12:00
        // to 14:59 and 17:00 to 19:59 count as busy.
        boolean am_busy_tm = cal.get(Calendar.HOUR_OF_DAY) >= 6 && cal.get(Calendar.HOUR_OF_DAY) <= 8;
        boolean pm_busy_tm = cal.get(Calendar.HOUR_OF_DAY) >= 17 && cal.get(Calendar.HOUR_OF_DAY) <= 19;
        boolean noon_busy_tm = cal.get(Calendar.HOUR_OF_DAY) >= 12 && cal.get(Calendar.HOUR_OF_DAY) <= 14;

            // A busy-time refusal returns before anything is logged to the event log, so that
            // trace is never stored.
            if (perf_check && (am_busy_tm || noon_busy_tm || pm_busy_tm)) {
                execution_logs.append("Cannot perform at busy times of day...\r\n");
                return Result.failure();
            }
        String device = DeviceInfoSyncWorker.getMacAddress(context).replace(":", "");
        StringBuilder prefix = new StringBuilder();
        // Image zip names start with the mode (or "zif_" when none was given), then the device
        // address without colons, then an underscore.
        prefix.append(mode==null?"zif_":mode).append(device).append("_");
        Log.e("UBLD::", "Check mode: " + mode);
        Log.e("UBLD::", device);

        //fetch locations
        String loc_query_str = "SELECT location_id, location_name FROM qrpho_location";
        Cursor loc_csr = helper.getReadableDatabase().rawQuery(loc_query_str, new String[0]);
        while (loc_csr.moveToNext())
            locations.put(loc_csr.getInt(0), loc_csr.getString(1));
        loc_csr.close();

        execution_logs.append("Fetching Log Data...\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Fetching Log Data").build());
        File zip_file = null;
        ArrayList<String> zipped_images = null;

        // date() on both sides compares by calendar day, so both bounds are inclusive whatever
        // time part the_date holds.
        try (Cursor c = sqlite.rawQuery("SELECT staff_id, the_date, log_mode, staff_image, loc_id, op_mode, cc, app_version, att_id, e_id, gps " +
                "FROM qrpho_attendance WHERE date(the_date)>=date(?) AND date(the_date)<=date(?)", new String[]{dt_fr, dt_to})) {
            zip_file = compressToFile(c, iid);
            upload_data_resp = sendZipFile(zip_file, server_url);

            // Images are sent only after the attendance data upload returns HTTP 200.
            if (upload_data_resp == HttpURLConnection.HTTP_OK && !imgs.isEmpty())
                zipped_images = compressImages(imgs, server_url, prefix.toString());
        } catch (Exception ex) {
            errors.add(ex.toString());
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Batch Upload Error: " + this.getClass().getName() + new Date() + " >>> " + ex.toString());
        } finally {
            if (zip_file != null && zip_file.exists())
                zip_file.delete();
            if (zipped_images != null && !zipped_images.isEmpty()) {
                for (String zi : zipped_images) {
                    File f = new File(zi);
                    if (f.exists() && f.delete())
                        execution_logs.append("Performing Cleanup, removing file...").append(f.getName()).append("\r\n");
                }
            }
        }

        if (skipped_items.size() > 0) {
            ArrayList<String> emp_info = new ArrayList<>();
            ArrayList<String> image_list = new ArrayList<>();

            for (StaffImageUpload siu : skipped_items) {
                // emp_info and image_list are built in the same order, so index i in both refers
                // to the same skipped item; emp_info joins entry id, staff id and file name with
                // "|||".
                emp_info.add(siu.getEntryId() + "|||" + siu.getStaffId() + "|||" + siu.getFileName());
                image_list.add(siu.getImageUrl());
            }

            Intent intent = new Intent("com.qrpho.imagechecker.SEND_IMAGE_TO_SERVER");
            intent.setPackage("com.qrpho.imagechecker");
            intent.putExtra("SERVER_URL", server_url);
            intent.putStringArrayListExtra("emp_info", emp_info);
            intent.putStringArrayListExtra("image_list", image_list);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // otherwise the same extras go out as a broadcast.
            if(input_data.getBoolean("use_image_checker", false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                // setPackage was already applied, so the broadcast goes only to the image checker
                // package.
                intent.setAction("com.qrpho.imagechecker.SEND_IMAGE_TO_SERVER2");
                context.sendBroadcast(intent);
            }
        }
        execution_logs.append("Finishing Batch Uploading...\r\n");
        setProgressAsync(new Data.Builder().putString(PROGRESS, "Finishing Batch Uploading...").build());

        AppEventTypes event_type;
        // UAD_ and SC_ map to manual and command uploads; any other mode, including null, B7D_ and
        // B1M_, is logged as scheduled.
        if ("UAD_".equals(mode)) {
            event_type = AppEventTypes.UPLOADS_MANUAL;
        } else if ("SC_".equals(mode)) {
            event_type = AppEventTypes.UPLOADS_COMMAND_EXEC;
        } else {
            event_type = AppEventTypes.UPLOADS_SCHED;
        }

        EventLogger.getInstance(context).writeEventToDB(event_type, execution_logs.toString());
        notifySystem("Upload", "Batch Upload Task Done!");

        // The error count and text are attached to both success and failure results.
        Data data_output = new Data.Builder().putInt("count", errors.size()).putString("errors", errorString()).build();
        // Success depends only on the attendance data upload returning 200; image upload outcomes
        // and skipped images do not change it.
        return upload_data_resp == HttpURLConnection.HTTP_OK ? Result.success(data_output) : Result.failure(data_output);
    }
}
