/*
 * Runs the app's background downloads and uploads against the replacement server, with a fresh
 * server, app database and synchronous WorkManager set up before each test. Covered are
 * MainActivity's own employee download and forced photo upload, the worker that re-sends queued
 * photos, and the event and error log workers, both with no input and with a date range. Tests put
 * rows straight into the app tables, then either run a worker until it finishes or poll the
 * database. They check what the server stored and what the app wrote back, such as upload flags,
 * the remaining queue and the last-upload dates.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.brokenPhoto;
import static obmebex.qrattendancemonitor.AppTestSupport.photo;
import static obmebex.qrattendancemonitor.AppTestSupport.query;
import static obmebex.qrattendancemonitor.AppTestSupport.sentPhoto;
import static obmebex.qrattendancemonitor.AppTestSupport.setting;
import static obmebex.qrattendancemonitor.AppTestSupport.storedImage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubserver.Json;

/**
 * Background downloads and uploads (JOBS.md 13-14) that no screen, menu or server command starts: MainActivity's
 * own schedule, the queued re-send and the periodic log uploads, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundSyncTest {
    /**
     * A fresh server for every test, serving a copy of the data file, so edits made with editData
     * last only for this test.
     */
    private AppTestSupport.TestServer server;
    private Context context;
    /**
     * The helper that freshDatabase returns; attendance() inserts through it and reads the new
     * row's id from it.
     */
    private QRphoDBHelper db;

    @Before
    public void setUp() throws Exception {
        server = new AppTestSupport.TestServer();
        context = RuntimeEnvironment.getApplication();
        db = AppTestSupport.freshDatabase();
        // Set up after the fresh database; its direct executors run work on the calling thread, so
        // run() needs only to idle the looper.
        AppTestSupport.initWorkManager();
        // an authorised device, as SplashScreen leaves it
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        // The URL is stored in the settings table as well as the static field; test-iid is the
        // same device id that TestServer.attendanceWithoutPhoto writes on server rows.
        setting("SERVER_URL", QRphoDataSync.SERVER_URL);
        setting("device_install_id", "test-iid");
    }

    @After
    public void tearDown() throws Exception {
        // Closes WorkManager's database and clears the delegate before the server stops, so the
        // next test's initWorkManager starts with no queued work.
        AppTestSupport.closeWorkManager();
        server.close();
    }

    /**
     * Enqueues one request and idles the main looper for at most 50 rounds; the returned info can
     * still be unfinished, so callers assert its state.
     */
    private WorkInfo run(OneTimeWorkRequest request) throws Exception {
        WorkManager.getInstance(context).enqueue(request);
        return AppTestSupport.awaitWork(request.getId());
    }

    /** An attendance row as MainActivity.logStaff writes it; returns its att_id. */
    private long attendance(String staffId, String eid, String date, File photo) {
        // pic_upload_tag is not set here; the first test waits for it to become 1 once the photo
        // is uploaded.
        ContentValues cv = new ContentValues();
        cv.put("staff_id", staffId);
        cv.put("the_date", date);
        cv.put("staff_image", photo.getPath());
        cv.put("log_mode", 0);
        cv.put("loc_id", 0);
        cv.put("op_mode", "kiosk_mode");
        cv.put("e_id", eid);
        assertTrue(db.insertData("qrpho_attendance", cv));
        // Read right after the insert, so it is this row's att_id; the queue test stores it in
        // qrpho_missed_immediate_uploads.
        return db.getLast_row_id();
    }

    /**
     * Polls for at most 150 rounds of idling plus a 100 ms sleep, about 15 s, which covers the
     * first employee download after 3 s and then every 8 s; it returns without failing on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void mainActivityDownloadsEmployeesAndForceUploadsPendingPhotos() throws Exception {
        // Renames the second employee in the server's data file; the test later looks for the new
        // name under e_id 102.
        server.editData(d -> Json.obj(Json.arr(d.get("employees")).get(1)).put("staff_name", "Benjamin Cruz"));
        File photo = photo(QRphoDataSync.APP_PIC_DIR, "EMP-0001_20240108080100.jpg");
        attendance("EMP-0001", "101", "2024-01-08 08:01:00", photo);
        // a newer photo that no longer decodes comes first and is passed over
        attendance("EMP-0002", "102", "2024-01-08 09:00:00", brokenPhoto(QRphoDataSync.APP_PIC_DIR, "EMP-0002_20240108090000.jpg"));
        // SplashScreen is never started here, so the usage mode and the sound pool that it would
        // set are assigned before MainActivity is built.
        SplashScreen.app_usage = SplashScreen.APP_USAGE.OFFICE;
        SplashScreen.sound_effects = new SoundPool.Builder().build();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // the employee list every 8 s (first after 3 s); ForceUploadImagesTask at once
            waitFor(() -> "Benjamin Cruz".equals(query("SELECT staff_name FROM qrpho_employee WHERE e_id=102"))
                    && "1".equals(query("SELECT pic_upload_tag FROM qrpho_attendance")));
        } finally {
            // Torn down even if waiting throws, so the activity's schedule does not keep running
            // into the next test.
            main.pause().stop().destroy();
        }
        // waitFor gives up silently, so these asserts are what fail if the download or the upload
        // never happened; the server is checked by the photo's file name.
        assertEquals("Benjamin Cruz", query("SELECT staff_name FROM qrpho_employee WHERE e_id=102"));
        assertEquals("1", query("SELECT pic_upload_tag FROM qrpho_attendance"));
        assertTrue(server.server.store().hasImage(photo.getName()));
    }

    @Test
    public void queuedPhotoIsSentAgainAndLeavesTheQueue() throws Exception {
        // A white photo, so its Base64 text holds "+" signs, which must reach the server intact
        // for the bytes to match.
        File photo = photo(QRphoDataSync.APP_PIC_DIR, "EMP-0002_20240108080500.jpg", Color.WHITE);
        // a photo that cannot be decoded, queued first, stays queued and holds back no other
        File broken = new File(QRphoDataSync.APP_PIC_DIR, "EMP-0001_20240108170000.jpg");
        Files.write(broken.toPath(), "not a photo".getBytes());
        ContentValues queued = new ContentValues();
        // The same ContentValues is reused: each put replaces att_id, so each insert queues one
        // row, the broken photo's row first.
        queued.put("att_id", attendance("EMP-0001", "101", "2024-01-08 17:00:00", broken));
        db.insertData("qrpho_missed_immediate_uploads", queued);
        queued.put("att_id", attendance("EMP-0002", "102", "2024-01-08 08:05:00", photo));
        db.insertData("qrpho_missed_immediate_uploads", queued);

        // as MainActivity enqueues it when the network comes back
        run(new OneTimeWorkRequest.Builder(QueueDataSyncWorker.class).build());

        // The server must hold exactly the bytes of the photo re-encoded at quality 100; the queue
        // then holds only att_id 1, the broken photo's row, inserted first into the empty table.
        assertArrayEquals(sentPhoto(photo, 100), storedImage(server, photo.getName()));
        assertEquals("1", query("SELECT group_concat(att_id) FROM qrpho_missed_immediate_uploads"));
    }

    @Test
    public void logsSinceTheLastUploadAreSent() throws Exception {
        QRphoDataSync.APP_DATA_DIR.mkdirs();
        // both log uploads were last made on 2024-01-01
        setting("upload_event_logs_zip_date", "2024-01-01");
        setting("upload_error_zip_date", "2024-01-01");
        // Written straight into the table with a time before the last upload date, so the default
        // upload must leave it out.
        db.getWritableDatabase().execSQL("INSERT INTO qrpho_event_logs (event_time, event_type, event_message) "
                + "VALUES ('2023-12-31 09:00:00', 'APP_STARTED', 'Sent before.')");
        // These go through the loggers, which give them the current time, after the last upload
        // date, so they must be sent.
        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.CONNECTED_TO_NETWORK, "Connected to Network.");
        ErrorLogger.getInstance(context).writeToErrorLogToDB("Update Employee: disk full");
        // a long log whose zip's Base64 text holds "+" signs
        String longLog = new Random(7).ints(2000, 'a', 'z' + 1)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.COMMANDS_FETCH, longLog);
        ErrorLogger.getInstance(context).writeToErrorLogToDB(longLog);

        // MainActivity's periodic requests carry no input data
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(SendEventLogsWorker.class).build()).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(SendReportWorker.class).build()).getState());

        // upload() asserts exactly one stored zip per folder, so each worker sent a single file.
        String events = upload("event_logs");
        assertTrue(events, events.contains("Connected to Network.") && !events.contains("Sent before."));
        assertTrue(upload("error_logs").contains("Update Employee: disk full"));
        assertTrue(events.contains(longLog) && upload("error_logs").contains(longLog));
        // Both last-upload dates move to today in TimeKeeper's date format; group_concat joins the
        // two with a comma, and as both are equal, row order does not matter.
        String today = TimeKeeper.DATE_FORMAT.format(new Date());
        assertEquals(today + "," + today, query("SELECT group_concat(settings_value) FROM qrpho_app_settings "
                + "WHERE settings_key IN ('upload_event_logs_zip_date', 'upload_error_zip_date')"));
    }

    @Test
    public void logsOfADateRangeAreSentAndKeepTheLastUploadDate() throws Exception {
        QRphoDataSync.APP_DATA_DIR.mkdirs();
        setting("upload_event_logs_zip_date", "2024-01-01");
        setting("upload_error_zip_date", "2024-01-01");
        db.getWritableDatabase().execSQL("INSERT INTO qrpho_event_logs (event_time, event_type, event_message) "
                + "VALUES ('2023-12-31 09:00:00', 'APP_STARTED', 'Old event.')");
        db.getWritableDatabase().execSQL("INSERT INTO qrpho_error_logs (the_date, error_message) "
                + "VALUES ('2023-12-31 09:00:00', 'Old error.')");

        // as UploadDeviceLogsCommand enqueues them for a server command's range
        Data range = new Data.Builder().putBoolean("perform_check", false).putString("date_fr", "2023-12-30")
                .putString("date_to", "2024-01-01").putString("mode", "SC_").build();
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(SendEventLogsWorker.class).setInputData(range).build()).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(SendReportWorker.class).setInputData(range).build()).getState());

        // The old rows are sent because the range replaces the last-upload date, and the assert
        // after this shows that date stays as it was.
        assertTrue(upload("event_logs").contains("Old event.") && upload("error_logs").contains("Old error."));
        // the next default upload still sends what came after 2024-01-01
        assertEquals("2024-01-01,2024-01-01", query("SELECT group_concat(settings_value) FROM qrpho_app_settings "
                + "WHERE settings_key IN ('upload_event_logs_zip_date', 'upload_error_zip_date')"));
    }

    @Test
    public void demoDataAtThreeInTheAfternoonIsALogin() throws Exception {
        // Fills in MainActivity's static formats and AM/PM values without starting the activity.
        AppTestSupport.mainActivityTimes();
        QRphoDataSync.APP_PIC_DIR.mkdirs();
        // Clearing the singleton makes getInstance build a new TestData with this test's context
        // and fresh database.
        TestData.INSTANCE = null;
        // the app's time zone set so that it is 15:xx now: after the 13:00 cut-off, before 18:00
        TimeZone zone = TimeKeeper.TIME_FORMAT.getTimeZone();
        // Example: at 09 UTC the offset is floorMod(15 - 9 + 12, 24) - 12 = 6 hours, giving 15
        // local; at 22 UTC it is floorMod(5, 24) - 12 = -7, again 15 local. The offset always lies
        // in -12 to +11.
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeKeeper.TIME_FORMAT.setTimeZone(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(15 - utc + 12, 24) - 12)));
        // Cleared before the run, so the cut-offs are parsed in the shifted zone, and again in
        // finally, so later tests parse them in the restored zone.
        clearCutOffs();
        try {
            TestData.getInstance(context).run();
        } finally {
            TimeKeeper.TIME_FORMAT.setTimeZone(zone);
            clearCutOffs();
        }
        // At 15:xx, past the 13:00 cut-off, the demo attendance row must have log_mode 0.
        assertEquals("0", query("SELECT log_mode FROM qrpho_attendance"));
    }

    /** TimeKeeper parses its cut-offs again, in TIME_FORMAT's time zone. */
    private static void clearCutOffs() throws Exception {
        // setAccessible lets reflection reach each field whatever its access; a renamed field
        // makes getDeclaredField throw NoSuchFieldException.
        for (String cutOff : new String[]{"AM", "PM", "NT"}) {
            Field f = TimeKeeper.class.getDeclaredField(cutOff);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The text of the one log zip stored under folder (its entry has the folder's name). */
    private String upload(String folder) throws Exception {
        // The server lists each log upload in its state under the folder's name; exactly one entry
        // must be there.
        List<Object> uploads = Json.arr(server.server.store().state().get(folder));
        assertEquals(1, uploads.size());
        String name = Json.str(Json.obj(uploads.get(0)).get("file_name"));
        // The stored upload sits in a folder named by its file_name and holds an entry named after
        // the log folder, e.g. event_logs/<file_name>/event_logs.
        return Files.readString(server.store.resolve(folder).resolve(name).resolve(folder));
    }
}
