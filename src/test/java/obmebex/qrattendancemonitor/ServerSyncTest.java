/*
 * Runs the app's login and sync code against a local test server and checks what arrives on each
 * side. setUp gives every test a new server, a fresh database and an initialised WorkManager, and
 * tearDown closes the server and WorkManager again. Logins go through LoginDataSource after the
 * static LoginActivity.AUTH_FOR is set. The sync tests point QRphoDataSync.SERVER_URL at the
 * server, enqueue one worker at a time and wait for its final WorkInfo before reading the database
 * or the server's stored state.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import obmebex.qrattendancemonitor.data.LoginDataSource;
import obmebex.qrattendancemonitor.data.Result;
import obmebex.qrattendancemonitor.data.model.LoggedInUser;
import obmebex.qrattendancemonitor.ui.login.LoginActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubserver.Json;

/**
 * The app against the replacement attendance server (stubs/server), started here on port 443 with a copy of
 * stubs/server/data.json: the host names reach it through -Djdk.net.hosts.file and its certificate is trusted
 * through -Djavax.net.ssl.trustStore (surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerSyncTest {
    /**
     * Also exposes the running inner server, which one test stops to make a download fail, and its
     * store, which the upload test reads.
     */
    private AppTestSupport.TestServer server;
    private Context context;
    /**
     * Fresh helper for this test; the upload test inserts its attendance row through it and reads
     * the new row id back.
     */
    private QRphoDBHelper db;

    @Before
    public void setUp() throws Exception {
        server = new AppTestSupport.TestServer();
        context = RuntimeEnvironment.getApplication();
        db = AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
    }

    /**
     * Closing both after every test lets the next test's setUp start its own server and
     * WorkManager.
     */
    @After
    public void tearDown() throws Exception {
        server.close();
        AppTestSupport.closeWorkManager();
    }

    /**
     * AUTH_FOR is a static, so the value set here stays for later calls until set again; the tests
     * pass 0 for device authorisation and 1 for a user login.
     */
    private static Result<LoggedInUser> login(int authFor, String name, String password) {
        LoginActivity.AUTH_FOR = authFor;
        return new LoginDataSource().login(name, password);
    }

    /** Device authorisation as on a fresh install; the URL is kept as SplashScreen keeps it. */
    private String authorizeDevice() {
        Result<LoggedInUser> r = login(0, "DEMO-KIOSK-01", "kiosk-pass-01");
        assertTrue(String.valueOf(r), r instanceof Result.Success);
        String url = ((Result.Success<LoggedInUser>) r).getData().getServerURL();
        // The URL goes into both the static field and the stored setting, so code that reads
        // either one finds the server.
        QRphoDataSync.SERVER_URL = url;
        setting("SERVER_URL", url);
        setting("device_install_id", "test-iid");
        return url;
    }

    /**
     * Blocks in awaitWork until the request reaches its end state; that state is returned so a
     * test can assert SUCCEEDED or FAILED. Workers therefore run one after another, never side by
     * side.
     */
    private WorkInfo run(OneTimeWorkRequest request) throws Exception {
        WorkManager.getInstance(context).enqueue(request);
        return AppTestSupport.awaitWork(request.getId());
    }

    @Test
    public void deviceAuthorisationHandsBackTheDataFilesUrl() {
        Result<LoggedInUser> r = login(0, "DEMO-KIOSK-01", "kiosk-pass-01");
        assertTrue(String.valueOf(r), r instanceof Result.Success);
        LoggedInUser device = ((Result.Success<LoggedInUser>) r).getData();
        // Both values come from the server's copy of data.json for the kiosk account.
        assertEquals("https://sync-server.example/", device.getServerURL());
        assertEquals("Front Desk Kiosk", device.getDisplayName());
    }

    @Test
    public void kioskPasscodeIsAccepted() throws Exception {
        // No device authorisation runs here, so the URL is set directly.
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        // the check may start only once the click has returned: the screen is not held meanwhile
        CountDownLatch clickReturned = new CountDownLatch(1);
        AtomicBoolean startedDuringClick = new AtomicBoolean();
        // Each AsyncTask runs on a new thread that first waits up to 5 seconds for the latch. If
        // performClick waited for the task, countDown would only run after that timeout, await
        // would return false and the flag would be set.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                startedDuringClick.set(!clickReturned.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            task.run();
        }).start());
        Activity activity = Robolectric.buildActivity(UserPassActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.passcode)).setText("246810");
        activity.findViewById(R.id.login).performClick();
        clickReturned.countDown();
        // Checked straight after the click, while the passcode check may still be running on its
        // thread.
        assertTrue(activity.findViewById(R.id.progress).isShown());
        AppTestSupport.idleUntil(activity::isFinishing);
        assertFalse(startedDuringClick.get());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The accepted passcode comes back to the caller under the "id" extra.
        assertEquals("246810", shadowOf(activity).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void userModeLoginGetsTheUserAndItsQrCodes() {
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        // AUTH_FOR 1 selects the user login path.
        Result<LoggedInUser> r = login(1, "areyes", "staff-pass-1");
        assertTrue(String.valueOf(r), r instanceof Result.Success);
        LoggedInUser user = ((Result.Success<LoggedInUser>) r).getData();
        assertEquals("EMP-0001", user.getUserId());
        assertEquals("101", user.getQREntryID());
        assertEquals("Demo School", user.getQROrgName());
        // These are local file paths; non-empty files show that the QR images and the staff photo
        // were downloaded and written.
        assertTrue(new File(user.getStaffQRURL()).length() > 0);
        assertTrue(new File(user.getStaffPhoto()).length() > 0);
        assertTrue(new File(user.getLoginQR()).length() > 0);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        Result<LoggedInUser> r = login(1, "areyes", "not-the-password");
        assertTrue(String.valueOf(r), r instanceof Result.Error);
        // The error message is the server's own text, not one made on the device.
        assertEquals("Incorrect password.", ((Result.Error) r).getError().getMessage());
    }

    @Test
    public void editedEmployeesSettingsAndEventsArriveWithADownload() throws Exception {
        // Edits the server's data before any download: renames the first employee, adds a copy of
        // the third with new ids, changes sync_interval to "30" and adds a copy of the first event
        // with entry_id 2.
        server.editData(d -> {
            List<Object> employees = Json.arr(d.get("employees"));
            Json.obj(employees.get(0)).put("staff_name", "Ana Reyes-Santos");
            Map<String, Object> e = new LinkedHashMap<>(Json.obj(employees.get(2)));
            e.put("entry_id", "104");
            e.put("staff_id", "EMP-0004");
            e.put("staff_name", "Dan Ong");
            employees.add(e);
            Json.obj(d.get("app_settings")).put("sync_interval", "30");
            Map<String, Object> ev = new LinkedHashMap<>(Json.obj(Json.arr(d.get("events")).get(0)));
            ev.put("entry_id", 2L);
            ev.put("event_name", "Annual Meeting");
            Json.arr(d.get("events")).add(ev);
        });
        authorizeDevice();

        // Each of the three downloads must succeed before the tables are checked.
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(DownloadParticipantsWorker.class).build()).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(DownloadSettingsWorker.class).build()).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(DownloadEventsWorker.class).build()).getState());

        // The asserts show the mapping: an employee's entry_id lands in e_id, and an event's
        // entry_id and event_name land in location_id and location_name.
        assertEquals("Ana Reyes-Santos", query("SELECT staff_name FROM qrpho_employee WHERE e_id=101"));
        assertEquals("Dan Ong", query("SELECT staff_name FROM qrpho_employee WHERE e_id=104"));
        assertEquals("30", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='sync_interval'"));
        assertEquals("Annual Meeting", query("SELECT location_name FROM qrpho_location WHERE location_id=2"));

        // with the server gone the employee download fails
        server.server.stop();
        // Without a server the employee download ends as FAILED rather than succeeding with old
        // data.
        assertEquals(WorkInfo.State.FAILED, run(new OneTimeWorkRequest.Builder(DownloadParticipantsWorker.class).build()).getState());
    }

    @Test
    public void attendanceScanArrivesWithItsPhoto() throws Exception {
        authorizeDevice();
        // A plain white image named by staff id and timestamp.
        File photo = photo(context.getFilesDir(), "EMP-0001_20240108080100.jpg", Color.WHITE);
        // what MainActivity.logStaff stores and hands to LogDataSyncWorker
        ContentValues cvs = new ContentValues();
        cvs.put("staff_id", "EMP-0001");
        cvs.put("the_date", "2024-01-08 08:01:00");
        cvs.put("staff_image", photo.getPath());
        cvs.put("log_mode", "0");
        cvs.put("loc_id", "0");
        cvs.put("op_mode", "kiosk_mode");
        cvs.put("e_id", "101");
        // The row has to exist first so that the worker's rowid input names it.
        assertTrue(db.insertData("qrpho_attendance", cvs));
        Data in = new Data.Builder().putLong("rowid", db.getLast_row_id()).putString("staff_id", "EMP-0001")
                .putString("the_date", "2024-01-08 08:01:00").putString("staff_image", photo.getPath())
                .putString("log_mode", "0").putString("loc_id", "0").putString("op_mode", "kiosk_mode")
                .putString("app_version", MainActivity.VERSION).putString("cc", "").putString("gps", "")
                .putString("e_id", "101").putString("loc_name", "").build();

        // Computed from the photo with 100 before the worker runs, then compared byte for byte
        // with the image the server stored.
        byte[] sent = sentPhoto(photo, 100);
        WorkInfo info = run(new OneTimeWorkRequest.Builder(LogDataSyncWorker.class).setInputData(in).build());

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        // The first attendance entry in the server's state is the one this upload made.
        Map<String, Object> row = Json.obj(Json.arr(server.server.store().state().get("attendance")).get(0));
        assertEquals("EMP-0001", row.get("staff_id"));
        assertEquals("2024-01-08 08:01:00", row.get("the_date"));
        assertArrayEquals(sent, storedImage(server, photo.getName()));

        // a photo that cannot be decoded is not sent: its record waits in the queue for QueueDataSyncWorker
        File broken = new File(context.getFilesDir(), "EMP-0001_20240108170500.jpg");
        // Text bytes under a .jpg name, so the image cannot be decoded.
        Files.write(broken.toPath(), "not a photo".getBytes());
        // Same input as before, but with rowid 2 and the broken photo's path.
        run(new OneTimeWorkRequest.Builder(LogDataSyncWorker.class).setInputData(new Data.Builder().putAll(in)
                .putLong("rowid", 2).putString("staff_image", broken.getPath()).build()).build());
        // group_concat gives "2" only when the queue holds exactly one record, the one with att_id
        // 2.
        assertEquals("2", query("SELECT group_concat(att_id) FROM qrpho_missed_immediate_uploads"));
        // The failed upload also sends a broadcast, and its first one goes to the image checker's
        // package.
        assertEquals("com.qrpho.imagechecker", imageCheckerBroadcasts().get(0).getPackage());
    }
}
