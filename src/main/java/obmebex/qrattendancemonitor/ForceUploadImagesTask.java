/*
 * Uploads the photos of attendance rows still waiting for upload, in zipped batches, and records
 * the outcome in the database. doInBackground reads every qrpho_attendance row with pic_upload_tag
 * 0 and passes them to compressImages. compressImages re-encodes each photo as JPEG into a zip in
 * the app's files directory, together with a log_data JSON list of the rows that zip holds. Each
 * zip goes to sendImgZipFile, which posts it and sets pic_upload_tag 1 for the names the server
 * returns. Progress lines collect in execution_logs and are saved as one FORCE_UPLOAD_IMAGES event
 * at the end.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForceUploadImagesTask extends AsyncTask<Void, String, Void>{
    private Context context;
    private QRphoDBHelper helper;
    /**
     * Shared by every step of one run; doInBackground writes the whole text as a single event in
     * its finally block, so it is saved even when the run fails.
     */
    private StringBuilder execution_logs;

    public ForceUploadImagesTask(Context context){
        this.context = context;
        this.helper = QRphoDBHelper.getInstance(context);
        this.execution_logs = new StringBuilder();
    }

    /**
     * Walks imageFiles once, adding each readable photo to the current zip and uploading and
     * deleting that zip whenever a batch fills, then uploads the last zip after the loop. Any
     * exception ends the walk and goes to the error log, and the finally block still deletes the
     * zip in progress. Returns the path of every zip created, though by then each has been
     * deleted.
     */
    private ArrayList<String> compressImages(ArrayList<QRphoDataSync.StaffImageUpload> imageFiles, String SERVER_URL){
        String batch_cleanup_notice = "Performing Cleanup, removing file...";
        String[] facedirs = {"img/"};
        execution_logs.append("Image Zip Initiated....\r\n");
        int group = 0;
        int zip_batch_count = 100;
        ArrayList<String> zip_paths = new ArrayList<>();

        String cache_dir = context.getFilesDir().getPath();

        JSONArray images_trail = new JSONArray();
        String now = TimeKeeper.DATETIME_FORMAT.format(new Date());
        now = now.replaceAll("\\D", ""); // digits only, used in the zip file name
        SQLiteDatabase db = QRphoDBHelper.getInstance(context).getWritableDatabase();

        String base_zip_name = "ForceUpload_";
        String zipname = base_zip_name + now;
        File out = new File(cache_dir, zipname);
        String error_log_prefix = "ForceUploadImages:: Image Zipping encountered io error.... ";
        ZipOutputStream zipout;
        try {
            zip_paths.add(out.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(out);
            zipout = new ZipOutputStream(fos);
            ZipEntry log_entry = new ZipEntry("log_data");
            ZipEntry folder = new ZipEntry(facedirs[group]);
            zipout.putNextEntry(folder);
            zipout.closeEntry();

            int counter = 1;
            for (QRphoDataSync.StaffImageUpload entry : imageFiles) {
                // The check runs before an entry is handled, and counter starts at 1 and rises
                // only when a photo is added. So the first zip rolls over after 99 photos (counter
                // 100), and later zips after 100 more (counter 200, 300, ...).
                if ((counter % zip_batch_count) == 0) {
                    zipout.putNextEntry(log_entry);
                    zipout.write(images_trail.toString().getBytes());
                    zipout.closeEntry();
                    zipout.flush();
                    zipout.close();
                    images_trail = new JSONArray();

                    // upload the full batch, then remove the local zip and start a new one
                    sendImgZipFile(out, SERVER_URL);

                    if (out.exists()) {
                        if (out.delete()) {
                            execution_logs.append(batch_cleanup_notice).append(out.getName()).append("\r\n");
                        }
                    }

                    now = TimeKeeper.DATETIME_FORMAT.format(new Date());
                    now = now.replaceAll("\\D", "");
                    zipname = base_zip_name + now;
                    out = new File(cache_dir, zipname);
                    zip_paths.add(out.getAbsolutePath());

                    fos = new FileOutputStream(out);
                    zipout = new ZipOutputStream(fos);
                    log_entry = new ZipEntry("log_data");
                    folder = new ZipEntry(facedirs[group]);
                    zipout.putNextEntry(folder);
                    zipout.closeEntry();
                }
                String staff_id = entry.getStaffId();
                String staff_img = entry.getFileName();
                String eid = entry.getEntryId();

                File image_file = entry.getImageFile();
                File image_file_in_appdir = new File(context.getFilesDir(), image_file.getName());
                if (!image_file.exists() || !image_file.canRead()) {
                    if (!image_file_in_appdir.exists() || !image_file_in_appdir.canRead()) {
                        // With neither file readable, every row whose staff_image ends with this
                        // name gets pic_upload_tag 2, so later runs, which select tag 0, skip it.
                        String WHERE = "staff_image LIKE ?";
                        ContentValues vals = new ContentValues();
                        vals.put("pic_upload_tag", 2);
                        db.update("qrpho_attendance", vals, WHERE, new String[]{"%" + staff_img});
                        Log.e("ForceUploadImages::", "Image Not found, skipped .... " + image_file.getName());
                        continue;
                    }else{
                        image_file = image_file_in_appdir;
                    }
                }
                ZipEntry img = new ZipEntry(facedirs[group] + staff_img);
                FileInputStream in = new FileInputStream(image_file);
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                Bitmap bm = BitmapFactory.decodeStream(in);
                // A file that does not decode as an image is skipped with no database change and
                // without advancing counter.
                if (bm == null) continue;
                // The zip holds the photo recompressed as JPEG at quality 50, not the original
                // file bytes.
                bm.compress(Bitmap.CompressFormat.JPEG, 50, bas);

                zipout.putNextEntry(img);
                zipout.write(bas.toByteArray());
                zipout.closeEntry();
                zipout.flush();

                JSONObject logobj = new JSONObject();
                logobj.put("e_id", eid);
                logobj.put("staff_id", staff_id);
                logobj.put("staff_image", staff_img);
                images_trail.put(logobj);

                bas.close();
                counter++;
            }
            // The last zip's log_data is written here, because the loop only closes zips at batch
            // boundaries; with an empty list this zip holds just img/ and an empty [] log.
            zipout.putNextEntry(log_entry);
            zipout.write(images_trail.toString().getBytes());
            zipout.closeEntry();
            zipout.flush();

            zipout.close();

            // upload the last batch
            sendImgZipFile(out, SERVER_URL);
        }catch (IOException e1) {
            ErrorLogger.getInstance(context).writeToErrorLogToDB(error_log_prefix + e1.toString());
        }catch(Exception e2){
            ErrorLogger.getInstance(context).writeToErrorLogToDB(error_log_prefix + e2.toString());
        }finally {
            if (out.exists()) {
                if (out.delete()) {
                    execution_logs.append(batch_cleanup_notice).append(out.getName()).append("\r\n");
                }
            }
        }
        execution_logs.append("Image Zipping Done....\r\n");
        return zip_paths;
    }

    /**
     * Posts one zip as a URL-encoded form and applies the server's answer to the database. Returns
     * the HTTP status, or 0 if an IOException occurs before the status is read. The zip and its
     * Base64 text are both held whole in memory.
     */
    private int sendImgZipFile(File zip_file, String SERVER_URL){
        int success_code = 0;
        String action = "force_upload_img_zip";
        String zip_name = zip_file.getName();
        this.execution_logs.append("Uploading Zip file (").append(zip_name).append(" - ").append(zip_file.length()).append(" bytes").append(")..\r\n");
        try {
            SQLiteDatabase sdb = QRphoDBHelper.getInstance(context).getWritableDatabase();
            // SERVER_URL is joined with no separator, so it must end with a slash for the path to
            // become .../wp-admin/admin-ajax.php.
            URL url = new URL(SERVER_URL + "wp-admin/admin-ajax.php");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            BufferedInputStream bufstreamIn = new BufferedInputStream(new FileInputStream(zip_file));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bufstreamIn.read(buffer)) != -1) {
                bas.write(buffer, 0, read);
            }
            // DEFAULT Base64 inserts line breaks and uses + and /, all of which URLEncoder escapes
            // so the value survives form decoding.
            String zipped_data = Base64.encodeToString(bas.toByteArray(), Base64.DEFAULT);
            String data = "zip_data=" + URLEncoder.encode(zipped_data, "UTF-8") + "&file_name=" + zip_name + "&action=" + action;
            writer.write(data);
            writer.flush();
            // Reading the status completes the request; getInputStream then throws IOException for
            // status 400 or above, so the catch runs with the code already stored.
            success_code = conn.getResponseCode();
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonReader jsonReader = new JsonReader(reader);
            // The response must be a JSON array of image-name strings, and rows whose staff_image
            // ends with each name get tag 1. Any other shape makes JsonReader throw, and names
            // already handled stay updated.
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                String img = jsonReader.nextString();
                String WHERE = "staff_image LIKE ?";
                ContentValues vals = new ContentValues();
                vals.put("pic_upload_tag", 1);
                sdb.update("qrpho_attendance", vals, WHERE, new String[]{"%" + img});
            }
            jsonReader.endArray();
            this.execution_logs.append("Uploading Zip File Finished....\r\n");
            writer.close();
        }catch(IOException e3){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("ForceUploadImages:: Zip Upload encountered io error.... " + e3.toString());
        }
        return success_code;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        this.execution_logs.append("Force Upload Images started.\r\n");
        HashMap<String, String> settings_map = helper.loadAppSettings();
        String SERVER_URL = settings_map.get("SERVER_URL");
        ArrayList<QRphoDataSync.StaffImageUpload> img_uplds = new ArrayList<>();

        // Tag 0 leaves out rows confirmed by the server (1) or found missing (2); newest the_date
        // comes first, so recent photos fill the first batch.
        String query = "SELECT staff_id, staff_image, e_id FROM qrpho_attendance WHERE pic_upload_tag=0 ORDER BY the_date DESC";
        try (Cursor c = helper.getReadableDatabase().rawQuery(query, new String[]{})){
            while (c.moveToNext()) {
                String staff_id = c.getString(0);
                String staff_image_fileName = c.getString(1);
                String eid = c.getString(2);
                img_uplds.add(new QRphoDataSync.StaffImageUpload(eid, staff_id, staff_image_fileName));
            }
            // Errors from the query or the zip work are caught here, and finally still saves
            // execution_logs.
            compressImages(img_uplds, SERVER_URL);
        }catch(Exception e1){
            ErrorLogger.getInstance(context).writeToErrorLogToDB("Error.... " + e1.toString());
        }finally {
            this.execution_logs.append("Force Upload Images finished.\r\n");
            EventLogger.getInstance(context).writeEventToDB(AppEventTypes.FORCE_UPLOAD_IMAGES, this.execution_logs.toString());
        }
        return null;
    }
}
