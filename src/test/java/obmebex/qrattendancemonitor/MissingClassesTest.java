/*
 * Robolectric tests that start screens by Intent or run workers through WorkManager, then check
 * what the screen shows or what the worker stored, posted or recorded. setUp nulls the static
 * self-typed fields of four singleton classes, so each test gets its own QRphoDBHelper, then sets
 * up WorkManager. tearDown undoes that work, resets MainActivity.OP_MODE and stops
 * ReplacementServer if a test started it. The helpers write settings, employees and attendance
 * rows straight into the database before a screen starts. Network tests point the app at the
 * server's loopback URL through QRphoDataSync.SERVER_URL, a SERVER_URL setting, or worker input
 * data.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.idleUntil;
import static obmebex.qrattendancemonitor.AppTestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import obmebex.qrattendancemonitor.notifications.NotificationListAdapter;
import obmebex.qrattendancemonitor.workers.AppStorageCleanerWorker;
import obmebex.qrattendancemonitor.workers.FetchLogActivityWorker;
import obmebex.qrattendancemonitor.workers.RequestNotificationWorker;
import obmebex.qrattendancemonitor.workers.TimeCheckWorker;
import obmebex.qrattendancemonitor.workers.WifiCheckWorker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubserver.ReplacementServer;

/**
 * The classes the first commit lacked, each used the way the app uses it: activities started by
 * Intent, workers enqueued through WorkManager, server work against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MissingClassesTest {
    /**
     * Application context from Robolectric; the database helper, workers and system services in
     * each test are reached through it.
     */
    private Context app;
    private QRphoDBHelper db;
    /**
     * Null unless startServer ran in this test; tearDown stops it only then.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test; each test starts on its own database.
        for (Class<?> c : new Class<?>[]{QRphoDBHelper.class, ErrorLogger.class, EventLogger.class, QRphoSettingsObj.class}) {
            // Walks every declared field of the class, whatever its access, looking for the cached
            // instance.
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared, so other static
                // state such as constants is left untouched.
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    // setAccessible lets reflection write the field whatever its access modifier.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Fetched after the reset, so this is the helper the test and the screens it starts share.
        db = QRphoDBHelper.getInstance(app);
        // Called only for its side effect; the returned logger is not kept.
        ErrorLogger.getInstance(app);
        // WorkManager set up here is what WorkManager.getInstance(app) returns in the
        // background-work tests.
        AppTestSupport.initWorkManager();
    }

    @After
    public void tearDown() {
        // WorkManager is closed before the database so no worker is left using a closed helper.
        AppTestSupport.closeWorkManager();
        db.close();
        // OP_MODE is static; the log-screen test sets it to user mode and it would otherwise leak
        // into later tests.
        MainActivity.OP_MODE = null;
        if (server != null) server.stop();
    }

    // ---- helpers ----

    private void putSetting(String key, String value) {
        // Each setting is one key/value row in qrpho_app_settings, written through replaceData.
        ContentValues cv = new ContentValues();
        cv.put("settings_key", key);
        cv.put("settings_value", value);
        db.replaceData("qrpho_app_settings", cv);
    }

    private void addEmployee(String id, String name, String eid) {
        // e_id links an employee to server-side rows; "101" here matches the e_id the server tests
        // use.
        ContentValues cv = new ContentValues();
        cv.put("staff_id", id);
        cv.put("staff_name", name);
        cv.put("insert_update_time", "2024-01-08 08:00:00");
        cv.put("e_id", eid);
        db.insertData("qrpho_employee", cv);
    }

    /**
     * In these tests log_mode 0 is a login and 1 a logout; pic_upload_tag 1 marks a photo as
     * uploaded and 0 as pending, as the storage-cleaner test relies on.
     */
    private void addAttendance(String staff_id, String the_date, int log_mode, String image, int pic_upload_tag) {
        ContentValues cv = new ContentValues();
        cv.put("staff_id", staff_id);
        cv.put("the_date", the_date);
        cv.put("log_mode", log_mode);
        cv.put("staff_image", image);
        cv.put("pic_upload_tag", pic_upload_tag);
        db.insertData("qrpho_attendance", cv);
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup() drives the activity through create, start and resume, so its views are built and
        // filled when this returns.
        return Robolectric.buildActivity(type, new android.content.Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The texts shown in the view tree: each shown TextView's text. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view contributes nothing, and neither do its children, because the return comes
        // before the recursion.
        if (!view.isShown()) return out;
        // Empty TextViews are skipped; buttons are TextViews too, so their labels are collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            // Depth-first, so texts come in view-tree order.
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** The replacement server on a free loopback port (trusted through the test JVM's trust store); returns its base URL. */
    private String startServer() throws Exception {
        // Serves the data in data.json next to the server's home, with a fresh temporary directory
        // for anything it stores.
        server = new ReplacementServer(ReplacementServer.home().resolve("data.json"), Files.createTempDirectory("stubserver-store"));
        // listen(0) takes a free port and returns it; the URL ends in a slash.
        return "https://localhost:" + server.listen(0) + "/";
    }

    // ---- screens ----

    @Test
    public void aboutShowsAppNameAndVersion() {
        // Static version string set before the activity starts, so the screen reads it on
        // creation.
        MainActivity.VERSION = "2.5.2.36.0";
        AboutActivity about = start(AboutActivity.class);
        List<String> shown = texts(about.getWindow().getDecorView());
        // The app name comes from resources, so the check follows whatever the string resource
        // holds.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.app_name)));
        assertTrue(shown.toString(), shown.contains("Version 2.5.2.36.0"));
    }

    @Test
    public void staffAccessMainShowsStaffMemberAndTheirQrCodes() throws Exception {
        putSetting("op_mode_name", "Ana Reyes");
        putSetting("qr_org_name", "Demo School");
        putSetting("qr_user_role", "Teacher");
        for (String mode : new String[]{"login", "logout"}) {
            // One 50x50 black PNG is written for each of login and logout, and its path stored
            // under the matching qr_photo_url_ setting.
            File qr = new File(app.getFilesDir(), "qr_photo_url_" + mode);
            Bitmap b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLACK);
            try (FileOutputStream out = new FileOutputStream(qr)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            putSetting("qr_photo_url_" + mode, qr.getPath());
        }

        StaffActivityMain main = start(StaffActivityMain.class);
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Ana Reyes", "Demo School", "Teacher")));
        for (int id : new int[]{R.id.staff_main_qr_login, R.id.staff_main_qr_logout}) {
            BitmapDrawable d = (BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable();
            // A width of 50 shows the screen loaded the file's bitmap without scaling it for the
            // xhdpi density.
            assertEquals(50, d.getBitmap().getWidth());
        }
    }

    @Test
    public void eventsScreenListsEventLocations() {
        ContentValues cv = new ContentValues();
        cv.put("location_code", "EVT-1");
        cv.put("location_name", "Science Fair");
        cv.put("venue", "Gym");
        // loc_type "event" is what puts this location on the events screen.
        cv.put("loc_type", "event");
        db.insertData("qrpho_location", cv);

        EventsActivity events = start(EventsActivity.class);
        List<String> shown = texts(events.findViewById(R.id.events_view));
        assertTrue(shown.toString(), shown.containsAll(List.of("Science Fair", "Gym")));
    }

    @Test
    public void searchFieldFiltersStaffList() throws Exception {
        addEmployee("EMP-0001", "Ana Reyes", "101");
        addEmployee("EMP-0002", "Ben Cruz", "102");
        ActivitySearch search = start(ActivitySearch.class);
        RecyclerView list = search.findViewById(R.id.recycler);
        // The adapter is polled with idleUntil rather than checked at once, then asserted so a
        // timeout still fails clearly.
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        MySearchView field = search.findViewById(R.id.search);
        // Typing "ben" and sending the search action filters the list; only "Ben Cruz" matches,
        // regardless of case.
        field.setText("ben");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // The RecyclerView needs a layout pass before getChildAt returns row views.
        layout(list);
        assertEquals("Ben Cruz", ((TextView) list.getChildAt(0).findViewById(R.id.e_name)).getText().toString());
    }

    @Test
    public void searchIntentListsMatchingStaff() {
        addEmployee("EMP-0001", "Ana Reyes", "101");
        addEmployee("EMP-0002", "Ben Cruz", "102");
        // An ACTION_SEARCH Intent with QUERY "rey" matches only "Ana Reyes".
        android.content.Intent i = new android.content.Intent(app, SearchableActivity.class)
                .setAction(android.content.Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "rey");
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, i).setup().get();
        assertEquals(1, search.getListAdapter().getCount());
        assertTrue(texts(search.getListView()).contains("Ana Reyes"));
    }

    @Test
    public void datePickerFillsBatchUploadDate() {
        BatchUploadLog batch = start(BatchUploadLog.class);
        // The date button's handler is called directly, with no view passed.
        batch.selectDateFr(null);
        // Idling runs the pending fragment transaction so the dialog exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        DatePickerFragment frag = (DatePickerFragment) batch.getSupportFragmentManager().findFragmentByTag("date-picker");
        DatePickerDialog dialog = (DatePickerDialog) frag.getDialog();
        assertTrue(dialog.isShowing());
        // DatePicker months count from 0, so (2024, 0, 15) is 15 January and reads back as
        // "2024-01-15".
        dialog.updateDate(2024, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-01-15", ((TextView) batch.findViewById(R.id.date_fr)).getText().toString());
    }

    @Test
    public void logScreenShowsMorningLoginUnderAmAndAfternoonLogoutUnderPm() throws Exception {
        // What MainActivity sets before the log screen can be opened, in user mode.
        AppTestSupport.mainActivityTimes();
        // User mode with op_mode_id makes the screen show that one staff member's log.
        MainActivity.OP_MODE = "user_mode";
        putSetting("op_mode_id", "EMP-0001");
        addEmployee("EMP-0001", "Ana Reyes", "101");
        // Today's date comes from TimeKeeper, the clock the screen uses, so both rows fall on the
        // day it shows.
        String today = TimeKeeper.DATE_FORMAT.format(TimeKeeper.getTime());
        // 07:55 with mode 0 should land in am_login, and 17:10 with mode 1 in pm_logout, both on
        // one row.
        addAttendance("EMP-0001", today + " 07:55:00", 0, "a.jpg", 0);
        addAttendance("EMP-0001", today + " 17:10:00", 1, "b.jpg", 0);

        LogActivity2 log = start(LogActivity2.class);
        RecyclerView list = log.findViewById(R.id.recycler);
        // Waits for one row, lays it out and requires pm_logout filled, so both logs have been
        // placed before the checks.
        idleUntil(() -> {
            if (list.getAdapter().getItemCount() != 1) return false;
            layout(list);
            return list.getChildCount() == 1
                    && ((TextView) list.getChildAt(0).findViewById(R.id.pm_logout)).getText().length() > 0;
        });
        View row = list.getChildAt(0);
        // Trimmed because the shown time may be padded; the empty cells are compared as is.
        assertEquals("07:55 AM", ((TextView) row.findViewById(R.id.am_login)).getText().toString().trim());
        assertEquals("", ((TextView) row.findViewById(R.id.pm_login)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.am_logout)).getText().toString());
        assertEquals("05:10 PM", ((TextView) row.findViewById(R.id.pm_logout)).getText().toString().trim());
    }

    @Test
    public void staffMembersOwnLogComesFromTheServer() throws Exception {
        // The static URL the screen's sync code reads.
        QRphoDataSync.SERVER_URL = startServer();
        // Rows are dated in the current month, built from the real clock.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        List<String> days = List.of("01", "08", "15", "22", "28");
        for (String day : days) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("e_id", "101");
            row.put("staff_id", "EMP-0001");
            row.put("the_date", month + "-" + day + " 07:55:00");
            row.put("log_mode", "0");
            // Each map becomes one attendance row in the server's store.
            server.store().stateList("attendance").add(row);
        }
        // qr_entry_id "101" matches the rows' e_id, so the screen should fetch exactly these five.
        putSetting("qr_entry_id", "101");

        AccessModeLogActivity log = start(AccessModeLogActivity.class);
        RecyclerView list = log.findViewById(R.id.recycler);
        idleUntil(() -> list.getAdapter().getItemCount() == days.size());
        assertEquals(days.size(), list.getAdapter().getItemCount());
        layout(list);
        List<String> shown = texts(list.getChildAt(0));
        // log_mode "0" is shown as "In", and the hour here has no leading zero ("7:55 AM").
        assertTrue(shown.toString(), shown.containsAll(List.of("In", "7:55 AM")));
        // a row a day, in date order
        List<String> shownDays = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The day is the second space-separated word of the date text; the rows must read
            // "01", "08", "15", "22", "28" in that order, one per day.
            shownDays.add(((TextView) list.getChildAt(i).findViewById(R.id.log_date)).getText().toString().split(" ")[1]);
        }
        assertEquals(days, shownDays);

        // with the server gone the fetch fails
        server.stop();
        // The worker is enqueued directly after the server stops; its fetch cannot connect, so it
        // ends FAILED.
        OneTimeWorkRequest fetch = new OneTimeWorkRequest.Builder(FetchLogActivityWorker.class).build();
        WorkManager.getInstance(app).enqueue(fetch);
        assertEquals(WorkInfo.State.FAILED, AppTestSupport.awaitWork(fetch.getId()).getState());
    }

    // ---- background work ----

    @Test
    public void storageCleanerKeepsPhotosNotYetUploaded() throws Exception {
        // Files are made in both filesDir and cacheDir; the attendance rows' paths share only the
        // file names with them.
        File uploaded = new File(app.getFilesDir(), "photo_uploaded");
        File pending = new File(app.getFilesDir(), "photo_pending");
        File cached = new File(app.getCacheDir(), "cached_image");
        for (File f : new File[]{uploaded, pending, cached}) {
            assertTrue(f.createNewFile());
        }
        // pic_upload_tag 1 marks this photo as uploaded, 0 on the next row as not yet uploaded.
        addAttendance("EMP-0001", "2024-01-08 07:55:00", 0, "/sdcard/Documents/QRPHO/photo_uploaded", 1);
        addAttendance("EMP-0001", "2024-01-08 17:10:00", 1, "/sdcard/Documents/QRPHO/photo_pending", 0);

        // As MainActivity.cleanupData enqueues it.
        OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(AppStorageCleanerWorker.class).build();
        WorkManager.getInstance(app).enqueue(otr);
        WorkInfo info = AppTestSupport.awaitWork(otr.getId());

        // Expected: the uploaded photo and the cache file deleted, the pending photo kept.
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertFalse(uploaded.exists());
        assertFalse(cached.exists());
        assertTrue(pending.exists());
        // The cleaner removes files only; both attendance rows must still be there.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM qrpho_attendance", null)) {
            c.moveToNext();
            assertEquals(2, c.getInt(0));
        }
    }

    @Test
    public void userModeNotificationsAreStoredAndPosted() throws Exception {
        String url = startServer();
        // As MainActivity schedules it in user mode.
        Data data = new Data.Builder().putString("SERVER_URL", url).putString("eid", "101").build();
        WorkManager.getInstance(app).enqueueUniqueWork("fetch-notifications", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(RequestNotificationWorker.class).setInputData(data).build());
        // Unique work yields a list; the REPLACE policy leaves one entry to check.
        List<WorkInfo> infos = AppTestSupport.awaitUniqueWork("fetch-notifications");
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());

        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT notif_id, type, title, status, created, rqst_fr, rqst_to FROM qrpho_app_notifications ORDER BY notif_id", null)) {
            // The server's data gives two notifications for eid 101, ordered by notif_id.
            assertEquals(2, c.getCount());
            c.moveToNext();
            assertEquals(1, c.getInt(0));
            assertEquals("message", c.getString(1));
            assertEquals("Welcome", c.getString(2));
            assertEquals("unread", c.getString(3));
            assertEquals("2024-01-08 08:00:00", c.getString(4));
            // a request carries its period
            c.moveToNext();
            // One assertion over id, type, status and the request's from/to dates, so a mismatch
            // prints them together.
            assertEquals("2 request approved 2024-01-15 2024-01-19", c.getInt(0) + " " + c.getString(1) + " "
                    + c.getString(3) + " " + c.getString(5) + " " + c.getString(6));
        }
        // the notifications list, loaded again after one was deleted, shows the one left
        NotificationListAdapter listed = new NotificationListAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(2, listed.getCount());
        db.deleteData("qrpho_app_notifications", "notif_id=?", new String[]{"1"});
        // After a row is deleted, notifyDataSetChanged must make the adapter read the table again,
        // so the count drops from 2 to 1.
        listed.notifyDataSetChanged();
        assertEquals(1, listed.getCount());
        // The item id is the notif_id, so the row left is number 2.
        assertEquals(2, listed.getItemId(0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each stored notification was also posted: the message by title, the request with its
        // period as text.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals("Welcome", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertEquals("From: 2024-01-15 To: 2024-01-19", shadowOf(shadowOf(nm).getAllNotifications().get(1)).getContentText().toString());
    }

    @Test
    public void userDataSyncStoresTheSignedInUsersDataAgain() throws Exception {
        // Here the worker finds the server URL in settings, not in the static field.
        putSetting("SERVER_URL", startServer());
        // Staff-access mode plus the stored username and password let the worker sign in and fetch
        // that user's data.
        putSetting("operational_mode", "staff_access_mode");
        putSetting("wp_username", "areyes");
        putSetting("wp_userpass", "staff-pass-1");

        // As MainActivity enqueues it when QRScan asks for update_user_info.
        OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(StaffActivityMain.UserDataSyncWorker.class).build();
        WorkManager.getInstance(app).enqueue(otwr);
        assertEquals(WorkInfo.State.SUCCEEDED, AppTestSupport.awaitWork(otwr.getId()).getState());

        // The worker wrote the user's id, name, entry id and organisation back into settings.
        Map<String, String> settings = db.loadAppSettings();
        assertEquals("EMP-0001", settings.get("op_mode_id"));
        assertEquals("Ana Reyes", settings.get("op_mode_name"));
        assertEquals("101", settings.get("qr_entry_id"));
        assertEquals("Demo School", settings.get("qr_org_name"));
    }

    @Test
    public void timeCheckRecordsTheCurrentTime() throws Exception {
        // Cleared first, so a value read afterwards was written by this run.
        TimeCheckWorker.LAST_KNOWN_TIME.set(null);
        WorkManager.getInstance(app).enqueueUniqueWork("time-flow-check", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(TimeCheckWorker.class).build());
        AppTestSupport.awaitUniqueWork("time-flow-check");

        String recorded = TimeCheckWorker.LAST_KNOWN_TIME.get();
        assertNotNull(recorded);
        // Age is now minus the recorded time; for instance, recorded at 10:00:00 and checked at
        // 10:00:02 gives 2000 ms, inside the 0 to 60 000 ms window.
        long age = new Date().getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(recorded).getTime();
        assertTrue(recorded, age >= 0 && age < 60_000);
    }

    @Test
    public void wifiCheckRecordsNetworkAndInternetState() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities for the active network: Internet plus validated, so both recorded flags
        // should be true.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        WorkManager.getInstance(app).enqueueUniqueWork("wifi-status-check", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WifiCheckWorker.class).build());
        AppTestSupport.awaitUniqueWork("wifi-status-check");
        assertTrue(WifiCheckWorker.LAST_KNOWN_NETWORK_STATUS.get());
        assertTrue(WifiCheckWorker.LAST_KNOWN_INTERNET_STATUS.get());

        // With no active network the next run should record both network and Internet as down.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Same unique name with REPLACE; awaitUniqueWork then waits on this second run.
        WorkManager.getInstance(app).enqueueUniqueWork("wifi-status-check", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WifiCheckWorker.class).build());
        AppTestSupport.awaitUniqueWork("wifi-status-check");
        assertFalse(WifiCheckWorker.LAST_KNOWN_NETWORK_STATUS.get());
        assertFalse(WifiCheckWorker.LAST_KNOWN_INTERNET_STATUS.get());
    }
}
