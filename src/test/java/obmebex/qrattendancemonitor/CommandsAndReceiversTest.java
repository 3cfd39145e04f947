/*
 * Runs the app's server commands, subscription and update workers and broadcast receivers under
 * Robolectric against a replacement sync server, then checks the app database and the server's
 * stored state. setUp gives each test a fresh database, a test WorkManager, an active network
 * marked internet-capable and validated, and a sticky battery broadcast at 90%, so work
 * constrained on network and battery can run. Tests that reach the server call authorisedDevice
 * first; startMain adds the SplashScreen statics MainActivity reads. Background results are
 * awaited by polling, with waitFor or AppTestSupport.awaitWork, and tearDown shuts down any
 * started activity before closing WorkManager and the server.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.photo;
import static obmebex.qrattendancemonitor.AppTestSupport.query;
import static obmebex.qrattendancemonitor.AppTestSupport.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import obmebex.qrattendancemonitor.servercommands.ServerCommandsFetch;
import obmebex.qrattendancemonitor.workers.TimeCheckWorker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubserver.Json;
import stubserver.ReplacementServer;

/**
 * Server commands, the subscription and update workers (JOBS.md 15-16) and the broadcast receivers (17),
 * each started the way the app starts it; the device is online and charged, so the app's constraints hold.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommandsAndReceiversTest {
    /**
     * The Robolectric application, used for system services, broadcasts and WorkManager in every
     * test.
     */
    private Context context;
    private QRphoDBHelper db;
    /**
     * Null unless authorisedDevice ran, which is why tearDown checks it before closing.
     */
    private AppTestSupport.TestServer server;
    /**
     * Null unless startMain ran; tearDown uses that to decide whether there is an activity to shut
     * down.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the INTERNET and VALIDATED capabilities are set on the active network, so work that
        // requires a connected network is not held back.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Level 90 on a scale of 100 is 90%, which keeps setRequiresBatteryNotLow satisfied; being
        // sticky, the broadcast also reaches receivers registered after it was sent.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        // The activity is moved through pause, stop and destroy before WorkManager is closed, so
        // its lifecycle ends while WorkManager is still open.
        if (main != null) {
            main.pause().stop().destroy();
        }
        AppTestSupport.closeWorkManager();
        if (server != null) {
            server.close();
        }
    }

    /** The replacement server and a device authorised with it, as SplashScreen leaves it. */
    private void authorisedDevice() throws Exception {
        server = new AppTestSupport.TestServer();
        // These statics are what the workers read at run time, so they must be set before any work
        // is enqueued.
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        QRphoDataSync.APP_DATA_DIR = context.getFilesDir();
        DeviceInfoSyncWorker._DEV_IID_ = "test-iid";
        MainActivity.VERSION = "2.5.2.36.0"; // as MainActivity sets it
        // The same URL and install id are also stored as settings; the server keys command
        // completion and device info by this id, as the "1@test-iid" style lookups below show.
        setting("SERVER_URL", QRphoDataSync.SERVER_URL);
        setting("device_install_id", "test-iid");
    }

    private void startMain() {
        // as SplashScreen leaves them
        SplashScreen.app_usage = SplashScreen.APP_USAGE.OFFICE;
        SplashScreen.sound_effects = new SoundPool.Builder().build();
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // whatever those steps posted to the main thread.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 150 times with 100 ms sleeps, about 15 seconds, idling the main looper each
     * round so posted callbacks run; on timeout it returns quietly and the assertions that follow
     * report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void eachServerCommandDoesItsWorkAndIsReportedCompleted() throws Exception {
        authorisedDevice();
        // Each slug becomes one command, numbered 1 to 4 in array order, so the command with id 3
        // is upload_device_info and completes as "3@test-iid".
        String[] slugs = {"upload_attendance", "check_missing_images", "upload_device_info", "upload_device_logs"};
        server.editData(d -> {
            for (int i = 0; i < slugs.length; i++) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", String.valueOf(i + 1));
                c.put("device", "*");
                c.put("name", slugs[i]);
                c.put("slug", slugs[i]);
                // The command window covers 2024-01-08, the day of the attendance row and of the
                // event and error log rows inserted below.
                c.put("date_from", "2024-01-08");
                c.put("date_to", "2024-01-09");
                c.put("log_type", "");
                Json.arr(d.get("commands")).add(c);
            }
        });
        // an attendance row of the commanded days, and a row the server holds without its photo
        File scanned = photo(context.getFilesDir(), "EMP-0001_20240108080000.jpg");
        ContentValues cv = new ContentValues();
        cv.put("staff_id", "EMP-0001");
        cv.put("the_date", "2024-01-08 08:00:00");
        cv.put("staff_image", scanned.getPath());
        cv.put("log_mode", 1);
        cv.put("loc_id", 0);
        cv.put("op_mode", "kiosk_mode");
        cv.put("e_id", "101");
        assertTrue(db.insertData("qrpho_attendance", cv));
        File missing = photo(context.getFilesDir(), "EMP-0002_20240108170000.jpg");
        // The server receives an attendance record for EMP-0002 without its photo, giving
        // check_missing_images a file to send.
        server.attendanceWithoutPhoto("EMP-0002", "102", missing);
        db.getWritableDatabase().execSQL("INSERT INTO qrpho_event_logs (event_time, event_type, event_message) "
                + "VALUES ('2024-01-08 09:00:00', 'APP_STARTED', 'App started.')");
        db.getWritableDatabase().execSQL("INSERT INTO qrpho_error_logs (the_date, error_message) "
                + "VALUES ('2024-01-08 09:00:00', 'Camera failed to open')");

        // A single ServerCommandsFetch run must fetch and carry out all four commands.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(ServerCommandsFetch.class).build());

        // state is the server store's live map; it is read under the store's lock so it is never
        // read mid-write by the server thread.
        Map<String, Object> state = server.server.store().state();
        waitFor(() -> {
            synchronized (server.server.store()) {
                Map<String, Object> done = Json.obj(state.get("commands"));
                for (int i = 1; i <= slugs.length; i++) {
                    if (!"completed".equals(done.get(i + "@test-iid"))) {
                        return false;
                    }
                }
                // Besides all four completions, the wait also needs exactly one error log upload,
                // which only arrives with upload_device_logs.
                return Json.arr(state.get("error_logs")).size() == 1;
            }
        });
        Map<String, Object> done = Json.obj(state.get("commands"));
        for (int i = 1; i <= slugs.length; i++) {
            assertEquals(slugs[i - 1], "completed", done.get(i + "@test-iid"));
        }
        // upload_attendance: the row and its photo, sent in the command's mode
        Map<String, Object> row = Json.obj(Json.arr(state.get("attendance")).get(1));
        assertEquals("EMP-0001 2024-01-08 08:00:00", row.get("staff_id") + " " + row.get("the_date"));
        assertTrue(server.server.store().hasImage(scanned.getName()));
        // Exactly one UPLOADS_COMMAND_EXEC event must be logged, so the command is recorded once.
        assertEquals("1", query("SELECT COUNT(*) FROM qrpho_event_logs WHERE event_type='UPLOADS_COMMAND_EXEC'"));
        // check_missing_images: the photo the server lacked
        assertTrue(server.server.store().hasImage(missing.getName()));
        // upload_device_info
        assertEquals("2.5.2.36.0", Json.obj(Json.obj(state.get("device_info")).get("test-iid")).get("qrv"));
        // upload_device_logs with no log type: the event and the error logs of those days
        assertTrue(logZip("event_logs").contains("App started."));
        assertTrue(logZip("error_logs").contains("Camera failed to open"));
    }

    /** The text of the one log zip stored under folder (its entry has the folder's name). */
    private String logZip(String folder) throws Exception {
        // Fails unless exactly one zip was uploaded under the folder; the store keeps it as a
        // directory named by its file_name holding the zip's entries, so the entry is read at
        // folder/file_name/folder.
        List<Object> uploads = Json.arr(server.server.store().state().get(folder));
        assertEquals(1, uploads.size());
        String name = Json.str(Json.obj(uploads.get(0)).get("file_name"));
        return Files.readString(server.store.resolve(folder).resolve(name).resolve(folder));
    }

    @Test
    public void imageCheckSendsEachPhotoTheServerLacksUnchanged() throws Exception {
        authorisedDevice();
        // the server lacks three photos: one no longer decodes, one is in its folder, and one is gone from its
        // folder but kept in the app's files
        File dir = context.getCacheDir();
        File kept = AppTestSupport.photo(dir, "EMP-0001_20240108080000.jpg", Color.WHITE);
        File copy = AppTestSupport.photo(context.getFilesDir(), "EMP-0002_20240108170000.jpg", Color.WHITE);
        // The expected bytes are computed from the source files before the check runs.
        byte[] keptSent = AppTestSupport.sentPhoto(kept, 100), copySent = AppTestSupport.sentPhoto(copy, 100);
        // The third record points into the cache dir, where no file of that name exists, so the
        // checker has to fall back to the copy in the files dir; the undecodable photo has no
        // assertion.
        for (File f : new File[] {AppTestSupport.brokenPhoto(dir, "EMP-0003_20240108070000.jpg"), kept, new File(dir, copy.getName())}) {
            server.attendanceWithoutPhoto("EMP-0001", "101", f);
        }

        // as ImageCheckCommand and MainActivity's schedule start it
        OneTimeWorkRequest check = new OneTimeWorkRequest.Builder(UploadedImageChecker.class).build();
        WorkManager.getInstance(context).enqueue(check);
        // Blocks until the work has finished, so the server's images folder can be read directly
        // afterwards.
        AppTestSupport.awaitWork(check.getId());

        Path images = server.store.resolve("images");
        assertArrayEquals(keptSent, Files.readAllBytes(images.resolve(kept.getName())));
        assertArrayEquals(copySent, Files.readAllBytes(images.resolve(copy.getName())));
    }

    @Test
    public void refusedSubscriptionCheckIsRetriedAndStoresNoExpiry() throws Exception {
        authorisedDevice();
        // as MainActivity enqueues it
        PeriodicWorkRequest pwr = new PeriodicWorkRequest.Builder(SubscriptionCheckWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiresBatteryNotLow(true)
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("check-subscription", ExistingPeriodicWorkPolicy.REPLACE, pwr);
        shadowOf(Looper.getMainLooper()).idle();

        WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(pwr.getId()).get();
        // ENQUEUED with a run attempt count of 1 shows the worker ran once and was put back for
        // another run; nothing is stored under expiry_date.
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertNull(query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='expiry_date'"));
    }

    /** Starts MainActivity and waits for its update check -> backup -> download chain. */
    private File updateChain(String serverVersion) throws Exception {
        authorisedDevice();
        // public folders lie in external storage, as on a device (where the app's FileProvider looks)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // The server's latest app entry gets the given version and file name; starting
        // MainActivity then starts the check, backup and download chain.
        server.editData(d -> {
            Map<String, Object> app = Json.obj(Json.obj(d.get("latest_apps")).get("qrpho"));
            app.put("app_version", serverVersion);
            app.put("file", "p6-update-test.apk");
        });
        startMain();
        WorkManager wm = WorkManager.getInstance(context);
        // Waits for the first work tagged with DownloadAppWorker's class name to finish; any
        // exception while reading its info is rethrown as AssertionError, which ends the wait at
        // once.
        waitFor(() -> {
            try {
                return wm.getWorkInfosByTag(DownloadAppWorker.class.getName()).get().get(0).getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The expected download file, which exists only if a download took place.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qrpho-app.apk");
    }

    /**
     * The first showing dialog whose message starts with the update prompt, or null if none is
     * shown.
     */
    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && message.getText().toString().startsWith("Please update your app")) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void newerVersionIsBackedUpDownloadedAndOfferedForInstall() throws Exception {
        // The APK the server offers is a file in the replacement server's home files folder,
        // deleted again in the finally block.
        Path offered = ReplacementServer.home().resolve("files").resolve("p6-update-test.apk");
        Files.writeString(offered, "new app");
        try {
            // 2.5.2.37.0 is newer than the installed 2.5.2.36.0, so the whole chain runs.
            File apk = updateChain("2.5.2.37.0");
            assertEquals("new app", Files.readString(apk.toPath()));
            // The backup location stored in the settings must name a file that exists.
            assertTrue(new File(query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='app_backup_location'")).exists());

            // Earlier started activities are cleared, so the next one read is the one the dialog's
            // button starts.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            ((AlertDialog) updateDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            Files.deleteIfExists(offered);
        }
    }

    @Test
    public void sameVersionOnTheServerOffersNoUpdate() throws Exception {
        // With the installed version on the server, nothing is downloaded and no update prompt
        // appears.
        File apk = updateChain("2.5.2.36.0");
        assertFalse(apk.exists());
        assertNull(updateDialog());
    }

    @Test
    public void versionsAreComparedPartByPartAsNumbers() throws Exception {
        authorisedDevice();
        // the installed 2.5.2.36.0 against a newer and an older version on the server
        Map<String, WorkInfo.State> found = Map.of("2.5.2.100.0", WorkInfo.State.SUCCEEDED, "2.5.2.4.0", WorkInfo.State.FAILED);
        for (Map.Entry<String, WorkInfo.State> version : found.entrySet()) {
            // The server's version is changed before each check; the two entries are independent,
            // so Map.of's iteration order does not matter.
            server.editData(d -> Json.obj(Json.obj(d.get("latest_apps")).get("qrpho")).put("app_version", version.getKey()));
            OneTimeWorkRequest check = new OneTimeWorkRequest.Builder(UpdateCheckWorker.class).build();
            WorkManager.getInstance(context).enqueue(check);
            assertEquals(version.getKey(), version.getValue(), AppTestSupport.awaitWork(check.getId()).getState());
        }
    }

    @Test
    public void connectivityCheckWithoutNetworkAsksForInternet() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // require_internet is reset to "0" first, so the worker's change to "1" can be seen.
        setting("require_internet", "0");
        OneTimeWorkRequest check = new OneTimeWorkRequest.Builder(InternetConnectivityChecker.class).build();
        WorkManager.getInstance(context).enqueue(check);
        AppTestSupport.awaitWork(check.getId());
        assertEquals("1", setting("require_internet"));
    }

    /**
     * Counts event log rows of one type; the type is joined into the SQL text, so callers pass
     * fixed literals.
     */
    private int events(String type) {
        return Integer.parseInt(query("SELECT COUNT(*) FROM qrpho_event_logs WHERE event_type='" + type + "'"));
    }

    @Test
    public void manifestReceiversLogTheirEventsAndAskForInternetOnManualTime() throws Exception {
        // Boot must log one DEVICE_REBOOT event and store autotime_after_reboot "0" and
        // require_internet "1".
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events("DEVICE_REBOOT"));
        assertEquals("0", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='autotime_after_reboot'"));
        assertEquals("1", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='require_internet'"));

        // require_internet is reset and automatic time switched on, so the time-change broadcast
        // has no reason to ask for internet.
        setting("require_internet", "0");
        android.provider.Settings.Global.putInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        context.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events("TIME_CHANGED"));
        assertEquals(1, events("DATE_CHANGED"));
        assertEquals(1, events("CONNECTED_TO_NETWORK"));
        // automatic time: no internet needed; the GPS receiver logs nothing
        assertEquals("0", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='require_internet'"));
        // Four rows in total: reboot, time changed, date changed and connected to network; the
        // providers-changed broadcast adds none.
        assertEquals("4", query("SELECT COUNT(*) FROM qrpho_event_logs"));
    }

    @Test
    public void mainActivityReceiversLogAirplaneModeTimeTicksAndFoundMacs() throws Exception {
        startMain();
        // The count is taken after MainActivity has started, so events it logged during startup
        // are not counted.
        int before = Integer.parseInt(query("SELECT COUNT(*) FROM qrpho_event_logs"));
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // LAST_KNOWN_TIME is cleared so that only the time tick can set it again.
        TimeCheckWorker.LAST_KNOWN_TIME.set(null);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // One MAC is sent twice and the all-zero MAC once; MAC_IDS must end up holding the real
        // MAC a single time, followed by a comma.
        for (String mac : new String[]{"AA:BB:CC:DD:EE:01", "00:00:00:00:00:00", "AA:BB:CC:DD:EE:01"}) {
            context.sendBroadcast(new Intent("obmebex.qrattendancemonitor.REPORT_FOUND_MAC").putExtra("mac", mac));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events("AIRPLANE_MODE_ON"));
        assertTrue(TimeCheckWorker.LAST_KNOWN_TIME.get() != null);
        assertEquals("AA:BB:CC:DD:EE:01,", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='MAC_IDS'"));
        // Only the airplane-mode event adds a row; the time tick and MAC reports log nothing.
        assertEquals(before + 1, Integer.parseInt(query("SELECT COUNT(*) FROM qrpho_event_logs")));
    }
}
