/*
 * Generates fake attendance records for testing. The single instance, created through getInstance,
 * decodes every image in a bundled zip resource into memory. Each run picks a random staff ID and
 * image, writes the image as a JPEG into the app picture folder and inserts a row into the
 * qrpho_attendance table. If the insert succeeds, it also enqueues a one-time LogDataSyncWorker
 * job carrying the same fields. I/O errors during loading or during a run are written to the error
 * log instead of being thrown.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TestData implements Runnable {

    private ArrayList<Bitmap> images;
    private QRphoDBHelper sql_db;
    private Context context;
    public static TestData INSTANCE;

    /**
     * One of these staff IDs is picked at random for each generated record; an ID listed twice is
     * picked twice as often.
     */
    public static String[] test_ids = new String[] {"0124"
                                                    , "P00548"
                                                    , "0121"
                                                    , "0129"
                                                    , "2018-0161-Temp"
                                                    , "P00532"
                                                    , "2018-0150"
                                                    , "2018-0133"
                                                    , "2018-0178"
                                                    , "P00522"
                                                    , "P00441"
                                                    , "2018-0177"
                                                    , "P00520"
                                                    , "P00420"
                                                    , "2018-0158"
                                                    , "2018-0159"
                                                    , "P00536"
                                                    , "P00496"
                                                    , "2018-0132"
                                                    , "2018-0133"
                                                    , "P00407"
                                                    , "0991"
                                                    , "2018-0164"
    };

    private TestData(Context c){
        this.context = c;
        images = new ArrayList<Bitmap>();
        this.sql_db = QRphoDBHelper.getInstance(this.context);

        // Read stored sample images
        ZipInputStream zip_in = new ZipInputStream(c.getResources().openRawResource(R.raw.sample_images));
        try {
            ZipEntry zip_entry;
            // Each zip entry is decoded as a bitmap straight from the zip stream; an entry that
            // cannot be decoded adds null to the list.
            while ((zip_entry = zip_in.getNextEntry()) != null) {
                Log.e("ZipRead", zip_entry.getName());
                Bitmap bitmap = BitmapFactory.decodeStream(zip_in);
                images.add(bitmap);
                zip_in.closeEntry();
            }
        }
        catch (IOException io){
            ErrorLogger.getInstance(c);
            ErrorLogger.writeToErrorLog("Reading zipped Images: " + new Date() + " >>> "  + io.toString());
        }
    }

    /**
     * Lazily creates the shared instance with the first context passed; contexts passed in later
     * calls are ignored.
     */
    public static TestData getInstance(Context c){
        if(INSTANCE == null) INSTANCE = new TestData(c);
        return INSTANCE;
    }

    private void runTestDataThread() throws IOException{
        int rand_sid = new Random().nextInt(TestData.test_ids.length);
        // An empty image list makes nextInt throw IllegalArgumentException, which run does not
        // catch.
        int rand_img = new Random().nextInt(images.size());
        int random_log = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bitmap = images.get(rand_img);
        // Quality 100, so the stored file is the bitmap re-encoded with the least loss.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        Date actual_date_time = Calendar.getInstance().getTime();
        String time_logged = MainActivity.DATETIME_FORMAT.format(actual_date_time);

        // The cut-offs lie on the epoch day, so the time of day is compared on that day.
        Date time_of_day = TimeKeeper.TIME_FORMAT.parse(TimeKeeper.TIME_FORMAT.format(actual_date_time), new ParsePosition(0));

        // Picks the log mode from the time of day: after 18:00 gives 1, after 13:00 gives 0, after
        // 12:00 gives 1, and anything up to 12:00 keeps 0. For example, 15:30 gives 0 and 12:30
        // gives 1.
        if(time_of_day.after(TimeKeeper.NT())) random_log = 1;
        else if(time_of_day.after(TimeKeeper.PM())) random_log = 0;
        else if(time_of_day.after(TimeKeeper.AM())) random_log = 1;

        // The file name is derived by a MainActivity helper from the bytes of the logged timestamp
        // text.
        String fname = MainActivity.obfuscate(time_logged.getBytes());

        File image = new File(QRphoDataSync.APP_PIC_DIR.getPath(),
                fname);

        FileOutputStream out = new FileOutputStream(image);
        out.write(baos.toByteArray());
        out.flush();
        out.close();

        String sid = test_ids[rand_sid];
        String image_path = image.getPath();

        // cc is derived by the same helper from the saved file's length in bytes, written as
        // decimal text.
        String cc = MainActivity.obfuscate(("" + image.length()).getBytes());

        // Every column value is stored as text, including the numeric log mode and location.
        ContentValues cvs =  new ContentValues();
        cvs.put("staff_id", sid);
        cvs.put("the_date", time_logged);
        cvs.put("staff_image", image_path);
        cvs.put("log_mode", "" + random_log);
        cvs.put("loc_id", "" + MainActivity.SELECTED_LOCATION);
        cvs.put("op_mode", MainActivity.OP_MODE);
        cvs.put("cc", cc);

        boolean log_success = sql_db.insertData("qrpho_attendance", cvs);
        if(log_success){
            // The work input repeats the inserted row's fields under the same keys; no job is
            // queued when the insert fails.
            Data data = new Data.Builder()
                    .putString("staff_id", sid)
                    .putString("the_date", time_logged)
                    .putString("staff_image", image_path)
                    .putString("log_mode", "" + random_log)
                    .putString("loc_id", ""+MainActivity.SELECTED_LOCATION)
                    .putString("op_mode", MainActivity.OP_MODE)
                    .putString("cc", cc)
                    .build();

            WorkRequest log_upload_req = new OneTimeWorkRequest.Builder(LogDataSyncWorker.class)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(context).enqueue(log_upload_req);

        }
    }

    @Override
    public void run() {

        // Only IOException is caught and logged; other runtime exceptions propagate out of run.
        try{
            runTestDataThread();
        }
        catch(IOException e){
            ErrorLogger.getInstance(this.context);
            ErrorLogger.writeToErrorLog("Insert Test Data: " + new Date() + " >>> "  + e.toString());
        }
    }


}
