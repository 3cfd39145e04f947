/*
 * Presses each item of MainActivity's toolbar menu by id so its handler runs, then checks the
 * screens started, the dialogs shown, database rows, backup files and what the replacement server
 * stored. setUp sets the SplashScreen and server URL statics, opens a fresh database, WorkManager
 * and server, and stores the server URL and install id as settings; tearDown closes WorkManager
 * and the server and clears MainActivity.OP_MODE. Tests that need the activity call startMain,
 * which also stops MainActivity's own scheduler so only menu presses reach the server. Background
 * results are awaited with idleUntil, and dialogWith searches showing dialogs' view trees for a
 * text prefix.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.imageCheckerBroadcasts;
import static obmebex.qrattendancemonitor.AppTestSupport.photo;
import static obmebex.qrattendancemonitor.AppTestSupport.query;
import static obmebex.qrattendancemonitor.AppTestSupport.sentPhoto;
import static obmebex.qrattendancemonitor.AppTestSupport.setting;
import static obmebex.qrattendancemonitor.AppTestSupport.storedImage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import obmebex.qrattendancemonitor.updates.DBUpdatesScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Json;

/**
 * MainActivity's options menu (res/menu/menus.xml): each item is pressed in the toolbar's own menu, so its
 * android:onClick handler runs as on a device; the server jobs run against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
    /**
     * Holds the file picked as the backup target; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppTestSupport.TestServer server;
    private QRphoDBHelper db;
    /**
     * Set by startMain; tests that never call it leave it null.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // what SplashScreen leaves behind for a kiosk in the office
        SplashScreen.app_usage = SplashScreen.APP_USAGE.OFFICE;
        SplashScreen.sound_effects = new SoundPool.Builder().build();
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        server = new AppTestSupport.TestServer();
        db = AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
        // Written with replaceData, so a setting that already exists is replaced instead of
        // duplicated.
        putSetting("SERVER_URL", QRphoDataSync.SERVER_URL);
        putSetting("device_install_id", "test-iid");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.closeWorkManager();
        server.close();
        // OP_MODE is static, so a mode set in one test would otherwise carry over to the next.
        MainActivity.OP_MODE = null;
    }

    @Test
    public void itemsOpenTheirScreens() {
        startMain();
        // A LinkedHashMap keeps the items in the order they are pressed.
        Map<Integer, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put(R.id.view_log, LogActivity2.class);
        screens.put(R.id.view_events, EventsActivity.class);
        screens.put(R.id.app_search, ActivitySearch.class);
        screens.put(R.id.app_locations, LocationActivity.class);
        screens.put(R.id.app_settings, SettingsActivity.class);
        screens.put(R.id.upload_by_date, BatchUploadLog.class);
        screens.put(R.id.app_about, AboutActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> item : screens.entrySet()) {
            click(item.getKey());
            // getNextStartedActivity consumes the intent, so each round sees only the screen its
            // own press started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(item.getValue().getName(), started.getComponent().getClassName());
            // The started screen is built from the very intent it received and must not finish
            // itself during setup.
            assertFalse(Robolectric.buildActivity(item.getValue(), started).setup().get().isFinishing());
        }
    }

    @Test
    public void staffAccessItemOfAUserModeKioskSwitchesToStaffAccess() {
        // The mode is stored before the activity starts, since the item's title is read from it.
        putSetting("operational_mode", "user_mode");
        startMain();
        assertEquals("Set to Staff Access", menu().findItem(R.id.set_op_mode).getTitle().toString());
        click(R.id.set_op_mode);
        assertEquals("staff_access_mode", setting("operational_mode"));
        assertEquals(StaffActivityMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After starting the staff screen, MainActivity finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backupWritesTheAttendanceAndItsPhotosToTheChosenFile() throws Exception {
        startMain();
        File photo = photo(main.getFilesDir(), "EMP-0001_20240108080100.jpg");
        addAttendance("2024-01-08 08:01:00", photo);

        click(R.id.backup_data);
        // The item first asks for a document to be created; the title must look like qrp-, word
        // characters, a dash, digits and dashes, then .qb.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.getStringExtra(Intent.EXTRA_TITLE).matches("qrp-\\w*-[0-9-]+\\.qb"));
        File chosen = tmp.newFile("backup.qb");
        // The result is delivered as if the user had picked the temporary file.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, byte[]> backup = unzip(chosen);
        // log_data holds reversed Base64 text; it is reversed back and decoded before the JSON
        // field values are looked for.
        String log = new String(Base64.decode(new StringBuilder(new String(backup.get("log_data"))).reverse().toString(), 0));
        assertTrue(log, log.contains("\"staff_id\":\"EMP-0001\"") && log.contains("\"the_date\":\"2024-01-08 08:01:00\""));
        assertTrue(log, log.contains("\"op_mode\":\"kiosk_mode\"") && log.contains("\"pic_upload_tag\":0"));
        // Each photo is stored under img/ by its file name.
        assertTrue(backup.get("img/" + photo.getName()).length > 0);
    }

    @Test
    public void cleanUpAfterTheWarningClearsCachedImages() throws Exception {
        startMain();
        File cached = new File(main.getCacheDir(), "cached_image");
        assertTrue(cached.createNewFile());
        click(R.id.cleanup_data);
        // The cache is only cleared once the warning dialog's positive button is pressed.
        AlertDialog warning = (AlertDialog) dialogWith("This will only clean-up internal qrpho data");
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
    }

    @Test
    public void reUploadSendsTodaysAttendanceAndSyncSendsAll() throws Exception {
        startMain();
        // Formatted like the the_date column, so the row counts as today's.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        File today = photo(main.getFilesDir(), "EMP-0001_today.jpg");
        File older = photo(main.getFilesDir(), "EMP-0001_20240108080100.jpg");
        addAttendance(now, today);
        addAttendance("2024-01-08 08:01:00", older);

        click(R.id.reupload_today);
        idleUntil(() -> dialogWith("Upload Attendance Done. 0 Errors Found: ") != null);
        assertNotNull(dialogWith("Upload Attendance Done. 0 Errors Found: "));
        // Re-upload must send only today's row: the server's dates are exactly [now].
        assertEquals(List.of(now), uploadedDates());
        assertTrue(server.server.store().hasImage(today.getName()));

        // Sync Data skips busy hours (6-8, 12-14 and 17-19 o'clock): a kiosk at 7 o'clock sends nothing, at 10 all
        atLocalHour(7, () -> click(R.id.sync_data));
        idleUntil(() -> dialogWith("Sync Server Finished!") != null);
        assertNotNull(dialogWith("Sync Server Finished!"));
        // The sync at 7 o'clock adds nothing, so the server still holds only today's row.
        assertEquals(List.of(now), uploadedDates());
        atLocalHour(10, () -> click(R.id.sync_data));
        assertTrue(uploadedDates().contains("2024-01-08 08:01:00"));
        assertTrue(server.server.store().hasImage(older.getName()));
    }

    @Test
    public void syncSendsEachPhotoItCanAndHandsOnlyTheOthersToTheImageChecker() throws Exception {
        startMain();
        File broken = new File(main.getFilesDir(), "EMP-0001_20240108080100.jpg");
        // Text bytes that do not decode as an image.
        Files.write(broken.toPath(), "not a photo".getBytes());
        File photo = photo(main.getFilesDir(), "EMP-0001_20240108170500.jpg");
        addAttendance("2024-01-08 08:01:00", broken);
        addAttendance("2024-01-08 17:05:00", photo);

        atLocalHour(10, () -> click(R.id.sync_data));

        // The readable photo is stored exactly as AppTestSupport.sentPhoto gives it with 50.
        assertArrayEquals(sentPhoto(photo, 50), storedImage(server, photo.getName()));
        List<Intent> handOffs = imageCheckerBroadcasts();
        assertEquals(1, handOffs.size());
        assertEquals("com.qrpho.imagechecker", handOffs.get(0).getPackage());
        // Exactly one broadcast goes to the image checker package, listing only the undecodable
        // photo's path.
        assertEquals(List.of(broken.getPath()), handOffs.get(0).getStringArrayListExtra("image_list"));
    }

    @Test
    public void reUpdateDatabaseRunsTheUpgradeKeepsTheAttendanceAndSendsTheErrorReports() throws Exception {
        startMain();
        // The photo path does not exist; only the row itself matters here.
        addAttendance("2024-01-08 08:01:00", new File("photo.jpg"));
        // app_version and gps are set so the test can see they survive the upgrade.
        db.getWritableDatabase().execSQL("UPDATE qrpho_attendance SET app_version='2.5.2.36.0', gps='{\"lat\":1}'");
        // The number of error zips already stored, so only the ones this run adds are counted.
        int sent = errorZips().size();
        click(R.id.reupdate_database);
        assertNotNull(dialogWith("Re updating Database Started."));

        idleUntil(() -> dialogWith("Re-update Database Done. Errors Found: ") != null);
        TextView done = dialogWith("Re-update Database Done. Errors Found: ").findViewById(android.R.id.message);
        assertEquals("Re-update Database Done. Errors Found: ", done.getText().toString());
        // After the upgrade the single row has att_id 1 and still carries e_id 101, the version
        // and the gps text.
        assertEquals("1 101 2.5.2.36.0 {\"lat\":1}", query("SELECT att_id||' '||e_id||' '||app_version||' '||gps FROM qrpho_attendance"));
        // the upgrade's own report and the error log report after it
        assertEquals(errorZips().toString(), sent + 2, errorZips().size());
    }

    @Test
    public void upgradeOfADatabaseFromBeforeAttIdAddsTheNewColumnsAndKeepsTheRows() {
        // An in-memory database whose attendance table has none of att_id, e_id, app_version or
        // gps.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE qrpho_attendance (staff_id TEXT, the_date TEXT NOT NULL, log_mode INTEGER NOT NULL, staff_image TEXT NOT NULL)");
        old.execSQL("INSERT INTO qrpho_attendance VALUES ('EMP-0001', '2020-02-03 08:00:00', 1, 'a.jpg')");
        // as QRphoDBHelper.onUpgrade runs it
        new DBUpdatesScript(RuntimeEnvironment.getApplication(), old);
        // The query succeeds only if the upgrade added the selected columns; the row keeps its
        // staff id and log mode and gets att_id 1.
        try (Cursor c = old.rawQuery("SELECT att_id, staff_id, log_mode, e_id, app_version, gps FROM qrpho_attendance", null)) {
            assertTrue(c.moveToNext());
            assertEquals("1 EMP-0001 1", c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2));
        }
    }

    @Test
    public void upgradeOfAttendanceTheRebuildCannotCopyEndsItsTransactionsAndSendsTheErrorsIntact() throws Exception {
        // an older attendance table with a row without a photo, which the rebuilt table does not take
        SQLiteDatabase w = db.getWritableDatabase();
        w.execSQL("DROP TABLE qrpho_attendance");
        // staff_image allows NULL here, and the row inserted below uses it.
        w.execSQL("CREATE TABLE qrpho_attendance (staff_id TEXT, the_date TEXT NOT NULL, log_mode INTEGER NOT NULL, staff_image TEXT)");
        w.execSQL("INSERT INTO qrpho_attendance VALUES ('EMP-0001', '2020-02-03 08:00:00', 1, NULL)");
        // The error zip is written into APP_DATA_DIR, so the folder must exist.
        QRphoDataSync.APP_DATA_DIR.mkdirs();
        // as the Re-update Database item enqueues it
        OneTimeWorkRequest update = new OneTimeWorkRequest.Builder(DBUpdatesScript.DBUpdateScriptWorker.class).build();
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(update);
        // The worker finishes with output errors starting with "UpgradeDBV13", and the writable
        // connection is left outside any transaction.
        assertTrue(AppTestSupport.awaitWork(update.getId()).getOutputData().getString("errors").startsWith("UpgradeDBV13"));
        assertFalse(w.inTransaction());
        // the server keeps the report as the app zipped it
        String name = Json.str(Json.obj(errorZips().get(0)).get("file_name"));
        // The error_logs entry of the local zip must equal, byte for byte, the file the server
        // stored under that zip's name.
        assertArrayEquals(unzip(new File(QRphoDataSync.APP_DATA_DIR, name)).get("error_logs"),
                Files.readAllBytes(server.server.store().file("error_logs", name).resolve("error_logs")));
    }

    @Test
    public void downloadsBringTheServersEmployeesAndSettings() throws Exception {
        // the kiosk's own office location, as every set-up stores it
        ContentValues office = new ContentValues();
        office.put("location_code", "OFFICE-1");
        office.put("location_name", "Front Desk Kiosk");
        office.put("loc_type", "office");
        assertTrue(db.insertData("qrpho_location", office));
        putSetting("app_location", "1");
        startMain();
        // The server's data is changed after startup, so the values checked below can only come
        // from the menu's downloads.
        server.editData(d -> {
            Json.obj(Json.arr(d.get("employees")).get(0)).put("staff_name", "Ana Reyes-Santos");
            Json.obj(d.get("app_settings")).put("sync_interval", "30");
        });

        click(R.id.download_emp_data);
        idleUntil(() -> dialogWith("Finished downloading employee data.") != null);
        assertNotNull(dialogWith("Finished downloading employee data."));
        // The employee with e_id 101 must carry the changed name.
        assertEquals("Ana Reyes-Santos", query("SELECT staff_name FROM qrpho_employee WHERE e_id=101"));

        click(R.id.download_app_data);
        // The settings download reports in the message area, not in a dialog.
        TextView message = main.findViewById(R.id.message_area);
        idleUntil(() -> "App settings download finished!".contentEquals(message.getText()));
        assertEquals("App settings download finished!", message.getText().toString());
        assertEquals("30", setting("sync_interval"));

        // with the server gone the employee download says it failed
        server.server.stop();
        click(R.id.download_emp_data);
        idleUntil(() -> dialogWith("Downloading employee data failed.") != null);
        assertNotNull(dialogWith("Downloading employee data failed."));
    }

    @Test
    public void serverItemsAskForAConnectionWhenOffline() {
        startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline to each server item.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each item shows "You must be connected to the Internet to " followed by its own ending.
        Map<Integer, String> items = Map.of(R.id.sync_data, "Sync data.", R.id.reupload_today, "Upload data.",
                R.id.download_emp_data, "download employee data.", R.id.download_app_data, "download App data.");
        for (Map.Entry<Integer, String> item : items.entrySet()) {
            click(item.getKey());
            assertNotNull(item.getValue(), dialogWith("You must be connected to the Internet to " + item.getValue()));
        }
    }

    // ---- helpers ----

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // MainActivity's own timers download employees and settings too: stop them, so only the menu does
            Field scheduler = MainActivity.class.getDeclaredField("scheduler");
            scheduler.setAccessible(true);
            ((ExecutorService) scheduler.get(main)).shutdownNow();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Menu menu() {
        // The items sit in the toolbar's own menu, so they are looked up there.
        return ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
    }

    /** Presses the item in the toolbar's menu, which calls its android:onClick handler. */
    private void click(int item) {
        // performIdentifierAction returns false when it cannot run the item, failing the test; the
        // idle then runs what the handler posted.
        assertTrue(menu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog on screen showing a text that starts so. */
    private static Dialog dialogWith(String text) {
        // Searches from the end of the shown list, so the newest matching dialog wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shows(shown.get(i).getWindow().getDecorView(), text)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text starts with the prefix; the loop only walks
     * children while v is a ViewGroup.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper a tenth of a second at a time (letting the app's threads work) until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each advancing the main looper's clock 100 ms and sleeping 50 ms; on
        // timeout it returns quietly and the caller's assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Runs the action with the device's clock showing that hour. */
    private static void atLocalHour(int hour, Runnable action) {
        TimeZone zone = TimeZone.getDefault();
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset is the wanted hour minus the UTC hour, wrapped into -12..+11: at 03 UTC, hour
        // 7 gives floorMod(16, 24) - 12 = +4; at 20 UTC, hour 10 gives floorMod(2, 24) - 12 = -10.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(hour - utc + 12, 24) - 12)));
        try {
            action.run();
        } finally {
            // The previous default zone is restored even if the action throws.
            TimeZone.setDefault(zone);
        }
    }

    private List<String> uploadedDates() {
        List<String> dates = new ArrayList<>();
        // An empty list when the server holds no attendance yet.
        for (Object row : Json.arr(server.server.store().state().getOrDefault("attendance", new ArrayList<>()))) {
            dates.add(Json.str(Json.obj(row).get("the_date")));
        }
        return dates;
    }

    private List<Object> errorZips() {
        // Likewise empty before any error log upload.
        return Json.arr(server.server.store().state().getOrDefault("error_logs", new ArrayList<>()));
    }

    /** A scan as MainActivity.logStaff stores it. */
    private void addAttendance(String date, File photo) {
        ContentValues cv = new ContentValues();
        cv.put("staff_id", "EMP-0001");
        cv.put("the_date", date);
        cv.put("staff_image", photo.getPath());
        // Log mode 0 and e_id 101 for every row; only the date and photo vary.
        cv.put("log_mode", "0");
        cv.put("loc_id", "0");
        cv.put("op_mode", "kiosk_mode");
        cv.put("e_id", "101");
        assertTrue(db.insertData("qrpho_attendance", cv));
    }

    private static Map<String, byte[]> unzip(File zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Entries are keyed by name; a repeated name keeps the last one read.
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private void putSetting(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("settings_key", key);
        cv.put("settings_value", value);
        // replaceData replaces a setting with the same key rather than adding a second row.
        db.replaceData("qrpho_app_settings", cv);
    }

}
