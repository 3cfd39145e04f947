/*
 * Drives the app from its launcher activity through its own screens as Android would, against the
 * test server, then checks stored settings, database rows, dialogs and views. launch starts the
 * activity named by the launch intent, and follow then repeatedly runs the main looper, grants
 * requested permissions, starts the activities the top one started and hands a finished activity's
 * result back to its starter. The task deque, the startedBy map and the answered set are the state
 * that follow keeps between these steps. submit clicks a button and waits for the screen to finish
 * before following on. Every controller built goes into started, and tearDown takes each of those
 * activities down.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.query;
import static obmebex.qrattendancemonitor.AppTestSupport.setting;
import static obmebex.qrattendancemonitor.AppTestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Start-up and set-up from the launcher (SplashScreen) through the app's own forms, against the replacement
 * server, and what the main screen shows around them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupFlowTest {
    private AppTestSupport.TestServer server;
    private QRphoDBHelper db;
    /**
     * Activities as a stack with the newest at the head; follow pops them as they finish.
     */
    private final Deque<Activity> task = new ArrayDeque<>();
    /**
     * The request that started each activity, so its result can be handed back when that request
     * asked for one.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> startedBy = new HashMap<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so the requests already
     * answered are remembered and not granted again on each pass.
     */
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /**
     * Holds every controller, including those of finished screens, so tearDown reaches them all.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AppTestSupport.TestServer();
        db = AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
    }

    @After
    public void tearDown() throws Exception {
        // The activities are taken down before WorkManager and the server are closed.
        started.forEach(c -> c.pause().stop().destroy()); // stops MainActivity's schedulers
        AppTestSupport.closeWorkManager();
        server.close();
    }

    @Test
    public void newKioskInstallIsSetUpThroughItsForms() throws Exception {
        Activity auth = launch();
        // AUTH_FOR 0 marks the first login as the device authorisation.
        assertEquals(0, auth.getIntent().getIntExtra("AUTH_FOR", -1));
        // A successful device login leads on to the mode choice, and the returned server URL is
        // stored as a setting.
        Activity opSelect = signIn(auth, "DEMO-KIOSK-01", "kiosk-pass-01");
        assertEquals("https://sync-server.example/", setting("SERVER_URL"));

        opSelect.findViewById(R.id.kiosk).performClick();
        Activity passcode = submit(opSelect, R.id.login);
        type(passcode, R.id.passcode, "246810");
        Activity deviceLoc = submit(passcode, R.id.login);
        type(deviceLoc, R.id.device_location, "Lobby");
        click(deviceLoc.getWindow().getDecorView(), "Proceed");
        Activity main = follow();

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("kiosk_mode", setting("operational_mode"));
        // The stored token combines the chosen mode and the passcode entered above.
        assertEquals("INSTALL_AUTH_kiosk_mode_246810", setting("install_auth"));
        // app_location holds the row id of the location typed into the device location form.
        assertEquals("Lobby", query("SELECT location_name FROM qrpho_location WHERE location_id=?", setting("app_location")));
    }

    @Test
    public void userModeInstallKeepsTheUserWhoseQrCodesStaffAccessShows() throws Exception {
        // With the server URL already stored, launch skips device authorisation and opens the mode
        // choice.
        setting("SERVER_URL", "https://sync-server.example/");
        Activity login = chooseMode(R.id.user);
        assertEquals(1, login.getIntent().getIntExtra("AUTH_FOR", -1));
        Activity main = signIn(login, "areyes", "staff-pass-1");

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("EMP-0001", setting("op_mode_id"));
        assertEquals("Ana Reyes", query("SELECT staff_name FROM qrpho_employee WHERE staff_id=?", "EMP-0001"));
        assertEquals("Ana's Phone", query("SELECT location_name FROM qrpho_location WHERE location_id=?", setting("app_location")));
        assertTrue(new File(setting("qr_photo_url")).length() > 0);

        // Switching to staff access from the menu opens the screen with the user's login and
        // logout QR codes.
        menu(main, R.id.set_op_mode, "Set to Staff Access");
        Activity staff = follow();
        assertEquals("staff_access_mode", setting("operational_mode"));
        assertNotNull(((ImageView) staff.findViewById(R.id.staff_main_qr_login)).getDrawable());
        assertNotNull(((ImageView) staff.findViewById(R.id.staff_main_qr_logout)).getDrawable());
    }

    @Test
    public void staffAccessInstallShowsTheStaffMembersQrCodes() throws Exception {
        setting("SERVER_URL", "https://sync-server.example/");
        Activity login = chooseMode(R.id.access);
        // AUTH_FOR 2 marks a login for staff access.
        assertEquals(2, login.getIntent().getIntExtra("AUTH_FOR", -1));
        Activity staff = signIn(login, "areyes", "staff-pass-1");

        assertEquals(StaffActivityMain.class, staff.getClass());
        assertEquals("Ana Reyes", ((TextView) staff.findViewById(R.id.staff_main_name)).getText().toString());
        assertNotNull(((ImageView) staff.findViewById(R.id.staff_main_qr_login)).getDrawable());
    }

    @Test
    public void laterStartsGoStraightToTheirMainScreen() throws Exception {
        assertEquals(MainActivity.class, startKiosk().getClass());
        setting("operational_mode", "staff_access_mode");
        // The same launch now opens the staff screen, because only the operational_mode setting
        // changed.
        assertEquals(StaffActivityMain.class, launch().getClass());
    }

    @Test
    public void locationChangesOnlyWithTheAdminLogin() throws Exception {
        String lobby = addLocation("Lobby"), gym = addLocation("Gym");
        setting("app_location", lobby);
        Activity main = startKiosk();
        Spinner spinner = main.findViewById(R.id.spinner);
        // Taken before any change, so the final check is on this same open instance.
        SQLiteDatabase inUse = db.getReadableDatabase();

        // A wrong admin password leaves both the setting and the spinner on the lobby.
        chooseLocation(spinner, gym, "qrpho", "wrong");
        assertNotNull(dialogWith("You are not authorized to Change Location Setting!"));
        assertEquals(lobby, setting("app_location"));
        assertEquals(lobby, "" + spinner.getSelectedItemId());

        chooseLocation(spinner, gym, "qrpho", "realpeople");
        assertNotNull(dialogWith("Location Setting Changed!"));
        assertEquals(gym, setting("app_location"));
        // the database the app's other parts use stays open
        assertTrue(inUse.isOpen());
    }

    @Test
    public void lowStorageWarnsAndTooLittleStorageClosesTheApp() throws Exception {
        // Arguments are total, free and available blocks; 600,000 of 2,000,000 available is enough
        // to start with a warning only.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 600_000, 600_000);
        startKiosk();
        assertNotNull(dialogWith("Available Storage is now less than 3GB. You need to manually delete unused files."));

        // With 100,000 blocks available the next start shows a dialog whose CLOSE button finishes
        // the activity.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 100_000, 100_000);
        Activity main = launch();
        click(dialogWith("Oops!").getWindow().getDecorView(), "CLOSE");
        assertTrue(main.isFinishing());
    }

    @Test
    public void storageCleanUpUploadsThePhotosTheServerLacks() throws Exception {
        // online: the clean-up waits for a connected network
        AppTestSupport.online();
        setting("device_install_id", "test-iid");
        File photo = AppTestSupport.photo(RuntimeEnvironment.getApplication().getFilesDir(), "EMP-0001_20240108080100.jpg", Color.WHITE);
        // attendance rows the server got earlier without their photos; the first photo no longer decodes
        for (File f : new File[] {AppTestSupport.brokenPhoto(photo.getParentFile(), "EMP-0002_20240108080000.jpg"), photo}) {
            server.attendanceWithoutPhoto("EMP-0001", "101", f);
        }
        Activity main = startKiosk();

        main.findViewById(R.id.fab).performClick();
        click(dialogWith("Clean Up").getWindow().getDecorView(), "Clean Up");
        assertTrue(server.server.store().hasImage(photo.getName()));
        // The server's stored file must equal the bytes sentPhoto makes from the photo with 100.
        assertArrayEquals(AppTestSupport.sentPhoto(photo, 100), Files.readAllBytes(server.store.resolve("images").resolve(photo.getName())));
    }

    @Test
    public void timeSyncAndGpsDialogsShowUntilTheDeviceHasAFix() throws Exception {
        // A value of "1" makes the main screen open with the time sync dialog.
        setting("require_internet", "1");
        Activity main = startKiosk();
        Dialog timeSync = dialogWith("The app has detected a manual time change. You are required to sync your time."
                + " Please enable wifi/gps to allow the system to sync time automatically.");
        assertNotNull(timeSync);

        ShadowLocationManager gps = shadowOf(main.getSystemService(LocationManager.class));
        // Turning GPS off and idling the looper brings up the GPS disabled dialog.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(dialogWith("GPS disabled. Please re-enable to allow the system time to auto-update.").getWindow()
                .getDecorView(), "OK");
        // Its OK button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A GPS fix carrying the current time closes the time sync dialog and clears
        // require_internet to "0".
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(timeSync.isShowing());
        assertEquals("0", setting("require_internet"));

        // another screen over it and back: one listener for each provider, as at the first start
        assertEquals(2, gps.getLocationUpdateListeners().size());
        // Cycles the main activity through stop and restart; an unchanged count of 2 shows that no
        // listener is registered twice.
        started.stream().filter(c -> c.get() == main).findFirst().get().pause().stop().restart().resume();
        assertEquals(2, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void scanMethodSwitchRestartsTheAppInTheOtherLayout() throws Exception {
        Activity main = startKiosk();
        // The normal layout has no photo preview; the contactless one adds it.
        assertNull(main.findViewById(R.id.take_photo_preview));

        menu(main, R.id.scan_method, "Use Contactless Scan");
        Activity contactless = follow();
        assertEquals("CONTACTLESS", setting("scan_method"));
        assertNotNull(contactless.findViewById(R.id.take_photo_preview));

        menu(contactless, R.id.capture_method, "Reset Capture Method");
        Activity normal = follow();
        assertEquals(MainActivity.class, normal.getClass());
        assertNull(normal.findViewById(R.id.take_photo_preview));
    }

    @Test
    public void userModeIsSetFromTheMenuWithTheUsersLogin() throws Exception {
        Activity main = startKiosk();
        menu(main, R.id.set_op_mode, "Set as User Mode");
        Activity login = follow();
        assertEquals(1, login.getIntent().getIntExtra("AUTH_FOR", -1));

        // The login screen finishes and its result goes back to the same main activity, which
        // stays on top.
        assertEquals(main, signIn(login, "areyes", "staff-pass-1"));
        assertEquals("user_mode", setting("operational_mode"));
        assertEquals("EMP-0001", setting("op_mode_id"));
        assertTrue(new File(setting("qr_photo_url_login")).length() > 0);
    }

    // ---- set-ups as the earlier screens leave them ----

    private Activity startKiosk() {
        // The settings left by a finished kiosk set-up, so launch goes straight to MainActivity.
        setting("SERVER_URL", "https://sync-server.example/");
        setting("operational_mode", "kiosk_mode");
        setting("install_auth", "INSTALL_AUTH_kiosk_mode_246810");
        return launch();
    }

    /** A new install whose device is authorised: OpSelectActivity with that mode checked and confirmed. */
    private Activity chooseMode(int mode) throws InterruptedException {
        // The mode is a radio button id; submit then follows to the login screen that the choice
        // opens.
        Activity opSelect = launch();
        opSelect.findViewById(mode).performClick();
        return submit(opSelect, R.id.login);
    }

    private Activity signIn(Activity login, String name, String password) throws InterruptedException {
        // The same fields serve device, user and staff access logins.
        type(login, R.id.username, name);
        type(login, R.id.password, password);
        return submit(login, R.id.login);
    }

    /** As DeviceLocActivity's result adds one; returns its id. */
    private String addLocation(String name) {
        // location_code is "LC" plus the name, as in "LCLobby".
        ContentValues cv = new ContentValues();
        cv.put("location_name", name);
        cv.put("loc_type", "office");
        cv.put("location_code", "LC" + name);
        assertTrue(db.insertData("qrpho_location", cv));
        // The id is returned as a String, because settings and the spinner's item ids are compared
        // as text.
        return "" + db.getLast_row_id();
    }

    /** Picks the location in the spinner and answers the admin login it asks for. */
    private static void chooseLocation(Spinner spinner, String id, String user, String password) {
        // No break, so the last matching position wins; with no match the selection stays and no
        // login dialog appears.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (id.equals("" + spinner.getItemIdAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run and show the authorisation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog login = (AlertDialog) dialogWith("Authorization Required");
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // Idling after the click lets the answer and its result dialog appear before the caller
        // checks them.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the item's handler through the activity's own menu (the toolbar's), after checking its title. */
    private static void menu(Activity main, int item, String title) {
        // The menu is taken from the toolbar, and the item's title is asserted first so that a
        // wrong item fails with a clear message.
        Menu menu = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
        assertEquals(title, menu.findItem(item).getTitle().toString());
        // performIdentifierAction runs the item's handler as a tap would.
        menu.performIdentifierAction(item, 0);
    }

    /** The newest dialog on screen showing that text. */
    private static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the last shown dialog back to the first, so the newest match wins, and skips
        // dialogs already dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    // ---- the app as Android runs it ----

    /** Starts the launcher activity and follows what it starts. */
    private Activity launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Request code -1 marks a plain start, so follow hands no result back when this activity
        // finishes.
        start(new ShadowActivity.IntentForResult(
                pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), -1, null));
        return follow();
    }

    private void start(ShadowActivity.IntentForResult request) {
        try {
            // The activity class comes from the intent's component name; setup takes the activity
            // through create, start and resume.
            Class<? extends Activity> type =
                    Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, request.intent).setup();
            started.add(c);
            Activity a = c.get();
            task.push(a);
            // Pushed on the stack and tied to its request, which follow needs for popping and for
            // results.
            startedBy.put(a, request);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As Android would: runs the main looper, grants the permissions asked for, starts the activities started
     * and hands a finished activity's result to the one that started it; returns the activity left on top.
     */
    private Activity follow() {
        // At most 30 passes, each advancing the looper's clock by up to 3 seconds. Each pass does
        // one step, in order: answer a new permission request, start a started activity, or pop a
        // finished one. The top activity is returned only on a pass where none of these applies.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Activity top = task.peek();
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            // add returns false for a request already answered, so each one is granted exactly
            // once.
            if (asked != null && answered.add(asked)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                continue;
            }
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                // An intent with no component, such as the location settings action, is taken off
                // the queue but not started.
                if (next.intent.getComponent() != null) {
                    start(next);
                }
                continue;
            }
            // The bottom activity is never popped, so a finishing last screen is returned, as the
            // storage test needs.
            if (top.isFinishing() && task.size() > 1) {
                task.pop();
                ShadowActivity.IntentForResult request = startedBy.get(top);
                // Only starts made for a result, with a request code of 0 or more, get one
                // delivered back.
                if (request.requestCode >= 0) {
                    shadowOf(task.peek()).receiveResult(request.intent, shadowOf(top).getResultCode(),
                            shadowOf(top).getResultIntent());
                }
                continue;
            }
            return top;
        }
        // Reached only when every one of the 30 passes found something left to do.
        throw new AssertionError("the app does not settle");
    }

    /** Clicks the button, waits for the screen to close (the server answers on other threads) and follows on. */
    private Activity submit(Activity screen, int button) throws InterruptedException {
        // Waits up to 200 rounds of 50 ms; the real sleep gives the server's threads time to
        // answer, and idling runs what they post to the main thread. If the screen never finishes,
        // follow still runs.
        screen.findViewById(button).performClick();
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return follow();
    }

    /** Clicks the shown view with that text. */
    private static void click(View root, String text) {
        // Fails with the text when nothing shown matches.
        View v = find(root, text);
        assertNotNull("no '" + text + "' shown", v);
        v.performClick();
        // Idles so the click's effects, such as a dismissed dialog or a started activity, happen
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped as a whole, so a dismissed or invisible view with the same
        // text never matches.
        if (!view.isShown()) {
            return null;
        }
        // Buttons are TextViews as well, so button labels match too; the text must be equal in
        // full.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first match found is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
