/*
 * Robolectric tests of the screens opened from the main menu: the log screen behind its admin
 * login, users and event participants, locations, settings, batch upload, and the contactless
 * toast and message dialog. setUp gives each test a fresh database and WorkManager, and sets the
 * MainActivity statics the screens read. Each test seeds rows with put, starts a screen with open,
 * follows any screen it starts with openNext, and reads the result back as row text through
 * logRows or shownRows, or from the database with query. Tests that talk to a server call
 * startServer, which creates AppTestSupport.TestServer and stores the sync URL and an install id
 * in settings; tearDown closes it.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.click;
import static obmebex.qrattendancemonitor.AppTestSupport.idleUntil;
import static obmebex.qrattendancemonitor.AppTestSupport.layout;
import static obmebex.qrattendancemonitor.AppTestSupport.query;
import static obmebex.qrattendancemonitor.AppTestSupport.texts;
import static obmebex.qrattendancemonitor.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.Json;

/**
 * The screens reached from the main menu (JOBS.md item 11), each started by its Intent and worked through its
 * buttons, list items and menu, against the replacement server where the screen talks to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ScreensTest {
    /**
     * Application context from Robolectric.
     */
    private Context app;
    private QRphoDBHelper db;
    /**
     * Null unless startServer ran; tearDown closes it only then.
     */
    private AppTestSupport.TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh database per test, so rows from one test never show in another.
        db = AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
        // what MainActivity leaves behind for the screens it opens
        MainActivity.handler = new Handler(Looper.getMainLooper());
        // Location 0 by default; the settings deletion test sets 2.
        MainActivity.SELECTED_LOCATION = 0;
        MainActivity.OP_MODE = null;
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.closeWorkManager();
        // Cleared so no test inherits this test's handler.
        MainActivity.handler = null;
        if (server != null) server.close();
    }

    // ---- helpers ----

    /** The replacement server, with this device authorised as SplashScreen leaves it. */
    private void startServer() throws Exception {
        server = new AppTestSupport.TestServer();
        // The URL is set both as the static field and as the SERVER_URL setting, so code reading
        // either finds it.
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        put("qrpho_app_settings", "settings_key", "SERVER_URL", "settings_value", QRphoDataSync.SERVER_URL);
        put("qrpho_app_settings", "settings_key", "device_install_id", "settings_value", "test-iid");
    }

    /** Inserts one row given as column, value pairs. */
    private void put(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // Even positions are column names and odd positions their values, each passed through
        // String.valueOf, so 101 is stored as "101"; an odd count throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // replaceData reports success as a boolean; a failed write stops the test here.
        assertTrue(db.replaceData(table, cv));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // With no Intent, a plain explicit one for the class is used; the controller is returned
        // so tests can drive the lifecycle afterwards.
        return Robolectric.buildActivity(type, intent != null ? intent
                : new Intent(RuntimeEnvironment.getApplication(), type)).setup();
    }

    /** Opens the activity the given one started last, as Android would. */
    private static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // Takes the last Intent the screen started and removes it from the record; if none was
        // started, next is null and getComponent throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Started with that same Intent, so its extras reach the new screen.
        return open(type, next).get();
    }

    // ---- LogActivity2 ----

    /** The names and morning-login times the log list shows, row by row. */
    private static List<String> logRows(RecyclerView list) {
        // Laid out first so the rows exist as child views.
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Name and morning-login time, trimmed, so a row with no morning login reads as just
            // the name, e.g. "Ben Cruz".
            rows.add((((TextView) r.findViewById(R.id.e_name)).getText() + " "
                    + ((TextView) r.findViewById(R.id.am_login)).getText()).trim());
        }
        return rows;
    }

    @Test
    public void logScreenListsTheDaysStaffAfterAdminLoginByDateAndSearch() throws Exception {
        AppTestSupport.mainActivityTimes();
        put("qrpho_employee", "staff_id", "EMP-0001", "staff_name", "Ana Reyes", "insert_update_time", "", "e_id", 101);
        put("qrpho_employee", "staff_id", "EMP-0002", "staff_name", "Ben Cruz", "insert_update_time", "", "e_id", 102);
        // Yesterday is one day back from TimeKeeper's time, the day the prev_date menu item should
        // move to.
        Calendar day = Calendar.getInstance();
        day.setTime(TimeKeeper.getTime());
        String today = TimeKeeper.DATE_FORMAT.format(day.getTime());
        day.add(Calendar.DATE, -1);
        String yesterday = TimeKeeper.DATE_FORMAT.format(day.getTime());
        // Today Ana logs in at 07:55; yesterday Ben at 08:10, so each day shows one staff member
        // with a time.
        put("qrpho_attendance", "staff_id", "EMP-0001", "the_date", today + " 07:55:00", "log_mode", 0, "staff_image", "");
        put("qrpho_attendance", "staff_id", "EMP-0002", "the_date", yesterday + " 08:10:00", "log_mode", 0, "staff_image", "");

        LogActivity2 log = open(LogActivity2.class, null).get();
        RecyclerView list = log.findViewById(R.id.recycler);
        // A wrong password is refused first, and the list stays hidden until a login succeeds.
        assertAdminLoginRefused(log, "qrpho", "wrong-password");
        assertFalse(list.isShown());

        // Only the password is retyped; the user name "qrpho" stays in its field from the refused
        // attempt.
        type(log, R.id.auth_user_password, "realpeople");
        log.findViewById(R.id.auth_button).performClick();
        idleUntil(() -> list.isShown() && logRows(list).contains("Ana Reyes 07:55 AM"));
        // Both employees are listed for today; Ben has no time because his login is on the day
        // before.
        assertEquals(List.of("Ana Reyes 07:55 AM", "Ben Cruz"), logRows(list));

        Toolbar toolbar = log.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.prev_date).isVisible());
        // Runs the menu item as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.prev_date, 0);
        idleUntil(() -> logRows(list).contains("Ben Cruz 08:10 AM"));
        assertEquals("Date: " + yesterday, ((TextView) log.findViewById(R.id.h_date)).getText().toString());
        // On yesterday's date the times swap: Ana blank, Ben at 08:10 AM.
        assertEquals(List.of("Ana Reyes", "Ben Cruz 08:10 AM"), logRows(list));

        MySearchView search = log.findViewById(R.id.search);
        // "cru" narrows yesterday's list to Ben Cruz alone.
        search.setText("cru");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> list.getAdapter().getItemCount() == 1 && logRows(list).contains("Ben Cruz 08:10 AM"));
        assertEquals(List.of("Ben Cruz 08:10 AM"), logRows(list));
    }

    @Test
    public void logScreenAdminLoginIsRefusedWithoutTheStoredCredentials() throws Exception {
        // With both credential settings removed, even a login that would match nothing stored must
        // be refused.
        db.deleteData("qrpho_app_settings", "settings_key IN ('auth_username', 'auth_password')", null);
        LogActivity2 log = open(LogActivity2.class, null).get();
        assertAdminLoginRefused(log, "someone", "anything");
    }

    /** Logs in on the log screen's admin form and checks that the login is refused with its toast. */
    private static void assertAdminLoginRefused(LogActivity2 log, String user, String password) throws Exception {
        type(log, R.id.auth_user_name, user);
        type(log, R.id.auth_user_password, password);
        log.findViewById(R.id.auth_button).performClick();
        // Waits until any toast appears, then reads its custom layout's message view.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You must be an Authenticated User to Proceed!", ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_message)).getText().toString());
    }

    // ---- events, participants, locations ----

    private void addEvent() {
        // An event location with id 1; attendance and registrants refer to it by loc_id 1.
        put("qrpho_location", "location_id", 1, "location_code", "1", "location_name", "Staff Orientation",
                "venue", "Hall A", "duration", "2 hours", "loc_type", "event");
    }

    /** The texts of a list's rows once laid out, spaces evened. */
    private static List<String> shownRows(ViewGroup list) {
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's texts joined by "|" with runs of spaces collapsed, so ["1", "Dana  Uy"]
            // becomes "1|Dana Uy".
            rows.add(String.join("|", texts(list.getChildAt(i))).replaceAll(" +", " "));
        }
        return rows;
    }

    @Test
    public void participantAddedForAnEventIsListedAndCountedOnTheEventsScreen() throws Exception {
        addEvent();
        // Two logs at location 1, counted as the event's participants on the events screen.
        for (String time : new String[]{"08:00:00", "08:05:00"}) {
            put("qrpho_attendance", "staff_id", "R-009", "the_date", "2024-01-08 " + time, "log_mode", 0, "staff_image", "", "loc_id", 1);
        }
        ActivityController<UsersActivity> users = open(UsersActivity.class, null);
        users.get().findViewById(R.id.fab).performClick();
        AddUserActivity add = openNext(users.get(), AddUserActivity.class);
        // The add form shows the event the new user registers at.
        assertEquals("Staff Orientation", ((TextView) add.findViewById(R.id.usr_reg_at)).getText().toString());
        type(add, R.id.usr_fname, "Dana");
        type(add, R.id.usr_lname, "Uy");
        type(add, R.id.usr_id, "R-001");
        type(add, R.id.usr_addr, "2 Side Street");
        click(add, "Register");
        // Registering finishes the form.
        assertTrue(add.isFinishing());

        // The lifecycle is replayed as on returning from the form, and the list then shows the new
        // registrant.
        users.pause().stop().restart().resume();
        assertEquals(List.of("1|Dana Uy|2 Side Street|R-001"), shownRows(users.get().findViewById(R.id.usr_list_vw)));
        TableLayout events = open(EventsActivity.class, null).get().findViewById(R.id.events_view);
        // number, duration, name, venue, participants (logs at the event), registrants
        assertEquals(List.of("1|2 hours|Staff Orientation|Hall A|2|1"), shownRows(events));
    }

    @Test
    public void addingAUserOpensNothingWhileThereIsNoLocation() {
        UsersActivity users = open(UsersActivity.class, null).get();
        users.findViewById(R.id.fab).performClick();
        // With no location the button starts nothing.
        assertNull(shadowOf(users).getNextStartedActivity());
    }

    @Test
    public void participantsOfTheDevicesEventAreDownloadedAndFound() throws Exception {
        startServer();
        addEvent();
        // app_location "1" makes the device's location the event added above.
        put("qrpho_app_settings", "settings_key", "app_location", "settings_value", "1");
        UsersActivity users = open(UsersActivity.class, null).get();
        users.findViewById(R.id.fab_download_participants).performClick();
        // The button enqueues work tagged with the worker's class name; the first such entry is
        // awaited.
        WorkInfo info = WorkManager.getInstance(app).getWorkInfosByTag(DownloadParticipantsWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, AppTestSupport.awaitWork(info.getId()).getState());
        assertEquals(List.of("1|Dana Uy|2 Side Street|R-001"), shownRows(users.findViewById(R.id.usr_list_vw)));

        ((SearchView) users.findViewById(R.id.search_key)).setQuery("uy", true);
        // A query "uy" submitted through the SearchView still finds the downloaded participant.
        assertEquals(List.of("1|Dana Uy|2 Side Street|R-001"), shownRows(users.findViewById(R.id.usr_list_vw)));
    }

    @Test
    public void locationsScreenListsLocationsWithTheirUsersAndAddsOne() throws Exception {
        put("qrpho_location", "location_id", 1, "location_code", "LCNM1", "location_name", "Main Office",
                "location_address", "1 Main Street", "loc_type", "office");
        // Two users, each linked to location 1, so the group row counts 2.
        String[][] people = {{"1", "Dana", "Uy"}, {"2", "Eli", "Go"}};
        for (String[] p : people) {
            put("qrpho_msc_user", "usr_id", p[0], "firstname", p[1], "middlename", "", "lastname", p[2], "id_no", "", "insert_update_time", "");
            put("qrpho_msc_user_reg_locations", "usr", p[0], "loc_id", 1, "to_visit", "", "purpose", "", "insert_update_time", "");
        }
        ActivityController<LocationActivity> screen = open(LocationActivity.class, null);
        ExpandableListView list = screen.get().findViewById(R.id.search_values);
        assertEquals("Total Locations: 1", ((TextView) screen.get().findViewById(R.id.totals)).getText().toString());
        // Expanding group 0 adds its users as child rows after the group row.
        list.expandGroup(0);
        assertEquals(List.of("Main Office|1 Main Street|2", "Dana Uy", "Eli Go"), shownRows(list));

        screen.get().findViewById(R.id.fab).performClick();
        AddLocationActivity add = openNext(screen.get(), AddLocationActivity.class);
        type(add, R.id.qp_evt_code, "EVT-2");
        type(add, R.id.qp_evt_name, "Science Fair");
        type(add, R.id.qp_evt_address, "Gym");
        click(add, "Add Event");
        assertTrue(add.isFinishing());
        // The lifecycle is replayed as on returning from the add form, so the totals count the new
        // location.
        screen.pause().stop().restart().resume();
        assertEquals("Total Locations: 2", ((TextView) screen.get().findViewById(R.id.totals)).getText().toString());
        // The new location is the last group, with no users linked.
        assertEquals("Science Fair|Gym|0", shownRows(list).get(shownRows(list).size() - 1));

        // a search lists the matching locations with their users
        ((SearchView) screen.get().findViewById(R.id.search_key)).setQuery("main", true);
        // Group 0 is expanded again for the filtered list.
        list.expandGroup(0);
        assertEquals(List.of("Main Office|1 Main Street|2", "Dana Uy", "Eli Go"), shownRows(list));
    }

    // ---- settings ----

    @Test
    public void settingsSetTheDeviceLocationAndBackupFolderButAddNoNamelessLocation() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, null).get();
        click(settings, "Edit");
        type(settings, R.id.device_location, "Front Gate");
        // "Choose" must start a document-tree picker for a result.
        click(settings, "Choose");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // a volume's root folder has nothing after the colon
        Uri root = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(root));
        // A root URI ("primary:") has no folder name after the colon, so the field shows empty.
        assertEquals("", ((TextView) settings.findViewById(R.id.auto_backup_location_uf)).getText().toString());
        Uri folder = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Backups");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
        // "primary:Backups" shows "Backups", the part after the colon.
        assertEquals("Backups", ((TextView) settings.findViewById(R.id.auto_backup_location_uf)).getText().toString());
        // the folder stays writable after a restart
        assertTrue(app.getContentResolver().getPersistedUriPermissions().stream()
                .anyMatch(p -> p.getUri().equals(folder) && p.isWritePermission()));
        click(settings, "Save Settings");

        assertTrue(settings.isFinishing());
        assertEquals("App Settings Saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
        // The typed device location is saved as an office location, and its id as the app_location
        // setting.
        String id = query("SELECT location_id FROM qrpho_location WHERE location_name='Front Gate' AND loc_type='office'");
        assertEquals(id, query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='app_location'"));
        // The full tree URI and the shown folder name are stored as two settings.
        assertEquals(folder.toString(), query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='auto_backup_location'"));
        assertEquals("Backups", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='auto_backup_location_uf'"));

        // Saving a freshly opened settings screen adds no second location and sets app_location to
        // "0".
        click(open(SettingsActivity.class, null).get(), "Save Settings");
        assertEquals("1", query("SELECT COUNT(*) FROM qrpho_location"));
        assertEquals("0", query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key='app_location'"));
    }

    @Test
    public void settingsDeleteALocationOtherThanTheDevicesOwn() throws Exception {
        put("qrpho_location", "location_id", 1, "location_code", "LCNM1", "location_name", "Annex", "loc_type", "office");
        put("qrpho_location", "location_id", 2, "location_code", "LCNM2", "location_name", "Lobby", "loc_type", "office");
        // The device's own location is 2, so the list offers only Annex for deletion.
        MainActivity.SELECTED_LOCATION = 2;
        ListView list = open(SettingsActivity.class, null).get().findViewById(R.id.dev_loc_list);
        assertEquals(List.of("Annex"), shownRows(list));

        list.getChildAt(0).findViewById(R.id.rem_item).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This will delete \"Annex\" Location. Are you sure?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and the list refresh run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lobby", query("SELECT group_concat(location_name) FROM qrpho_location"));
        // Only the device's own location is left, and it is not listed.
        assertEquals(0, list.getAdapter().getCount());
    }

    // ---- batch upload ----

    @Test
    public void batchUploadSendsTheDateRangeAndShowsTheErrorCount() throws Exception {
        startServer();
        String[][] logs = {{"EMP-0001", "2024-01-08 07:55:00"}, {"EMP-0002", "2024-01-09 17:10:00"}, {"EMP-0001", "2024-01-12 08:00:00"}};
        for (String[] l : logs) {
            put("qrpho_attendance", "staff_id", l[0], "the_date", l[1], "log_mode", 0, "staff_image", "", "loc_id", 0);
        }
        BatchUploadLog batch = open(BatchUploadLog.class, null).get();
        // The range 2024-01-08 to 2024-01-10 covers the logs of the 8th and 9th; the one of the
        // 12th stays out.
        type(batch, R.id.date_fr, "2024-01-08");
        type(batch, R.id.date_to, "2024-01-10");
        click(batch, "Upload");
        // Waits for the result dialog before reading it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Upload Attendance Done. 0 Errors Found: ", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        List<String> stored = new ArrayList<>();
        // The server's stored attendance rows, read back by their the_date.
        for (Object row : server.server.store().stateList("attendance")) stored.add((String) Json.obj(row).get("the_date"));
        assertEquals(List.of("2024-01-08 07:55:00", "2024-01-09 17:10:00"), stored);
    }

    // ---- toasts and dialogs ----

    @Test
    public void contactlessToastAndMessageDialogShowWhatTheyAreGiven() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 grey photo as PNG bytes, passed to the toast screen as an extra.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // as MainActivity.logStaffContactless starts it
        Intent i = new Intent(app, ContactlessToastActivity.class).putExtra("image_data", png.toByteArray())
                .putExtra("date_time_t", "7:55").putExtra("date_time_m", "AM").putExtra("date_time_d", "Mon, Jan. 08, 2024")
                .putExtra("emp_id", "EMP-0001").putExtra("emp_name", "Ana Reyes").putExtra("mode", "Logged In!");
        ContactlessToastActivity toast = open(ContactlessToastActivity.class, i).get();
        assertTrue(texts(toast.findViewById(R.id.custom_log_toast_view2)).containsAll(
                List.of("Logged In!", "Ana Reyes", "ID No. EMP-0001", "7:55", "AM", "Mon, Jan. 08, 2024")));
        assertEquals(40, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                toast.findViewById(R.id.toast_image)).getDrawable()).getBitmap().getWidth());
        // After 1.5 s the toast screen is expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(toast.isFinishing());

        // The dialog is built on an AboutActivity as its host.
        SymphMessageAlertDialog message = SymphMessageAlertDialog.createDialog(open(AboutActivity.class, null).get(), "Saving data...");
        message.showMessage();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saving data...", ((TextView) shown.findViewById(R.id.symph_message)).getText().toString());
        // After 3 s the message dialog is expected to have closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(shown.isShowing());
    }
}
