/*
 * Runs as a WorkManager job that packs the attendance records from QRphoDBHelper and their photos
 * into one zip archive, then posts a notification on success. doWork first picks the output
 * stream. That is a document URI passed in as "file_path", else the saved "auto_backup_location",
 * else a file in the public Pictures folder. It then writes, in this order: a "log_data" entry
 * holding the records and device details as reversed Base64 JSON, an empty "img/" folder entry, a
 * recompressed JPEG for each photo found, and a ".cipher" entry derived from the same JSON text.
 * Any exception stops the archive at that point and is only stored through ErrorLogger.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DumpDataWorker extends Worker {
    private Context context;
    /**
     * Bound to the main looper so notifySystem can hand notification work from the worker thread
     * to the main thread.
     */
    private Handler handler;

    public DumpDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every call uses MainActivity.NOTIF_ID, so a newer notification replaces the previous one
     * instead of stacking, and auto-cancel removes it when tapped.
     */
    private void notifySystem (final String title, final String message) {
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
     * Returns Result.success on every path, including after an exception, so WorkManager treats a
     * failed backup as done and does not retry it.
     */
    @NonNull
    @Override
    public Result doWork() {
        String imagePrefix = "img/";
        final QRphoDBHelper sql_db = QRphoDBHelper.getInstance(context);
        try {
            String file_path = getInputData().getString("file_path");
            FileOutputStream out;
            if (file_path != null) {
                Uri uri = Uri.parse(file_path);
                FileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "w").getFileDescriptor();
                out = new FileOutputStream(fd);
            } else {
                HashMap<String, String> settings = sql_db.loadAppSettings();
                String backup_location = settings.get("auto_backup_location");
                String mac_ids = settings.get("MAC_IDS");

                if (backup_location != null) {
                    // A slash is appended to the stored location before parsing.
                    // takePersistableUriPermission keeps read and write access across restarts,
                    // and it throws SecurityException when no such grant exists, which ends the
                    // backup in the catch block.
                    Uri uri = Uri.parse(backup_location + "/");
                    context.getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    FileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "w").getFileDescriptor();
                    out = new FileOutputStream(fd);
                    } else {
                        // The fallback name is "qrp-" plus MAC_IDS with every colon removed plus
                        // ".qb", so "AA:BB:CC" gives "qrp-AABBCC.qb". An existing file of that
                        // name is overwritten.
                        File backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                                "qrp-"+mac_ids.replaceAll(":", "") +".qb");
                        out = new FileOutputStream(backupFile);
                    }
            }
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            JSONArray arr = new JSONArray();
            ZipOutputStream zip = new ZipOutputStream(out);
            ArrayList<String> img_paths = new ArrayList<>();

            // The MAC address becomes the JSON key under which the record array is stored.
            String dev = DeviceInfoSyncWorker.getMacAddress(context);

            // Columns are read by position 0 to 10, so this loop depends on the column order that
            // loadDataForBackup selects.
            Cursor csr = sql_db.loadDataForBackup();
            ZipEntry log_data = new ZipEntry("log_data");
            ZipEntry image_folder = new ZipEntry("img/");
            ZipEntry crypt = new ZipEntry(".cipher");
            zip.putNextEntry(log_data);
            while (csr.moveToNext()) {
                String sid = csr.getString(0);
                String dt = csr.getString(1);
                String img = csr.getString(3);
                String op = csr.getString(5);
                String cc1 = csr.getString(6);
                String app_ver = csr.getString(8);
                File f = new File(img);
                // cc2 is the image file's size in bytes as decimal text, passed through a
                // MainActivity helper. File.length gives 0 for a missing file, so a record whose
                // photo is gone still gets a value.
                String cc2 = MainActivity.obfuscate((f.length()+"").getBytes());
                int mode = csr.getInt(2);
                int location = csr.getInt(4);
                int e_id = csr.getInt(7);
                int att_id = csr.getInt(9);
                int pic_up_tag = csr.getInt(10);

                JSONObject obj = new JSONObject();
                obj.put("staff_id", sid);
                obj.put("staff_image", img);
                obj.put("the_date", dt);
                obj.put("log_mode", mode);
                obj.put("loc_id", location);
                obj.put("op_mode", op);
                obj.put("e_id", e_id);
                obj.put("qr_version", app_ver);
                obj.put("dev_log_id", att_id);
                obj.put("pic_upload_tag", pic_up_tag);
                obj.put("cc1", cc1);
                obj.put("cc2", cc2);
                // cc3 is the date string with the mode number appended, Base64-encoded on one
                // line; a mode of 1 encodes the date text followed by "1".
                obj.put("cc3", Base64.encodeToString((dt+mode).getBytes(), Base64.NO_WRAP));
                Log.e("MD5HASH::", MainActivity.md5Hash((dt+mode).getBytes()));

                // Paths are kept in record order so the photos can be zipped after log_data is
                // closed. A zip allows one entry per name, so two photos with the same file name
                // make putNextEntry throw a ZipException that ends the backup.
                img_paths.add(img);
                arr.put(obj);
            }

            String device = Build.DEVICE;
            String brand = Build.BRAND;
            String model = Build.MODEL;
            String product = Build.PRODUCT;
            String manufacturer = Build.MANUFACTURER;
            String os_code = Build.VERSION.CODENAME;
            String os_name = DeviceInfoSyncWorker.getAndroidOSVersionName();
            String os_version = Build.VERSION.RELEASE;
            String qr_version = MainActivity.VERSION;
            // The location name is looked up for MainActivity.SELECTED_LOCATION, and "loc" falls
            // back to "Office" when no row matches.
            int sl = MainActivity.SELECTED_LOCATION;
            String query = "SELECT location_name FROM qrpho_location WHERE location_id=?";
            Cursor csr2 = sql_db.getReadableDatabase().rawQuery(query, new String[]{""+sl});

            JSONObject mobj = new JSONObject();
            mobj.put(dev, arr);
            mobj.put("dvc", device );
            mobj.put("brd", brand );
            mobj.put("mdl", model );
            mobj.put("prd", product );
            mobj.put("mfr", manufacturer );
            mobj.put("osv", os_version);
            mobj.put("osc", os_code );
            mobj.put("qrv", qr_version );
            mobj.put("osn", os_name );
            mobj.put("loc", (csr2.moveToNext()) ? csr2.getString(0) : "Office" );

            // The JSON text is Base64-encoded without line breaks and then reversed character by
            // character, so reading it back means reversing the string before decoding.
            String log_data_c = new StringBuilder(Base64.encodeToString(mobj.toString().getBytes(), Base64.NO_WRAP)).reverse().toString();
            zip.write(log_data_c.getBytes());
            zip.closeEntry();
            zip.flush();

            // A name ending in "/" makes a folder entry with no data; the images below go in under
            // that same prefix.
            zip.putNextEntry(image_folder);
            zip.closeEntry();

            for (String path: img_paths) {
                File image_file = new File(path);
                File image_file2 = new File(context.getFilesDir(), image_file.getName());
                // When the stored path is missing or unreadable, a file of the same name in the
                // app's files directory is tried. The photo is skipped only if neither copy can be
                // read.
                if (!image_file.exists() || !image_file.canRead()) {
                    if (image_file2.exists()) {
                        if (!image_file2.canRead()) {
                            continue;
                        }
                        image_file = image_file2;
                    }else {
                        continue;
                    }
                }

                ZipEntry entry = new ZipEntry(imagePrefix + image_file.getName());
                FileInputStream fis = new FileInputStream(image_file);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                // each entry holds only the current image
                bas.reset();
                // The decoded bitmap is re-encoded as JPEG at quality 50, so the archive holds
                // smaller recompressed images rather than the original file bytes.
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, bas);
                zip.putNextEntry(entry);
                zip.write(bas.toByteArray());
                zip.closeEntry();
                zip.flush();
            }

            // The .cipher entry holds MainActivity.md5Hash of the JSON text that log_data carries
            // before encoding, reversed.
            String cipher_code = new StringBuilder(MainActivity.md5Hash(mobj.toString().getBytes())).reverse().toString();
            zip.putNextEntry(crypt);
            zip.write(cipher_code.getBytes());
            zip.closeEntry();
            zip.flush();

            bas.close();
            zip.close();
            notifySystem("Backup", "Data backup finished.");
            Log.e("Backup", "Data backup finished.");
        } catch (Exception ex) {
            // The message is stored with a "Backup: " prefix. No notification is posted, and any
            // output already written stays in place.
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Backup: " + ex.getLocalizedMessage());
        }
        return Result.success();
    }
}
