/*
 * Robolectric tests that open the app's activities straight from an Intent, feed them the extras
 * they read, and drive each one through its main button. setUp gives every test a fresh database,
 * WorkManager, a frames folder the camera screens read from, the Pictures and app data folders,
 * and the static state the launch screens would normally set. Tests that upload first call
 * userSignedIn, which starts the local test server and stores the sign-in settings. The helpers
 * start screens, pump the main looper while background threads run, and raise or drop the preview
 * surface. Results are read back from toasts, dialogs, database rows, result Intents and the
 * server's store.
 */
package obmebex.qrattendancemonitor;

import static obmebex.qrattendancemonitor.AppTestSupport.click;
import static obmebex.qrattendancemonitor.AppTestSupport.query;
import static obmebex.qrattendancemonitor.AppTestSupport.setting;
import static obmebex.qrattendancemonitor.AppTestSupport.texts;
import static obmebex.qrattendancemonitor.AppTestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import obmebex.qrattendancemonitor.data.LoginDataSource;
import obmebex.qrattendancemonitor.data.Result;
import obmebex.qrattendancemonitor.ui.login.LoginActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import standin.FrameFolder;

/**
 * The screens nothing in the app starts (JOBS.md item 12), each started by its Intent with the extras it reads and
 * worked through its main button. Camera screens see the frames folder (standin.FrameFolder); uploads reach the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlinkedScreensTest {
    /**
     * The employee every test uses. addEmployee inserts it as a database row, userSignedIn stores
     * it as the device's op_mode pair, and the screens' greetings and file names are checked
     * against it.
     */
    private static final String NAME = "Ana Reyes", ID = "EMP-0001";

    /**
     * A new folder for each test, deleted afterwards, so frame.png written by one test never
     * reaches the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private QRphoDBHelper db;
    /**
     * Stays null unless the test calls userSignedIn; tearDown closes it only when it was set.
     */
    private AppTestSupport.TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
        // FrameFolder reads its folder from this property. It has to be set before any camera
        // screen starts, so that showFrame, through FrameFolder.dir(), writes where the camera
        // code reads.
        System.setProperty(FrameFolder.PROPERTY, tmp.newFolder("frames").getPath());
        // the public Pictures folder a device has
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // The CameraX photo test checks for its saved file here, so the folder must exist before
        // the screen writes to it.
        QRphoDataSync.APP_DATA_DIR.mkdirs();
        // what SplashScreen and MainActivity leave behind for the screens above them
        SplashScreen.app_usage = SplashScreen.APP_USAGE.OFFICE;
        // A pool with no sounds loaded, so screens that play effects find a non-null pool.
        SplashScreen.sound_effects = new SoundPool.Builder().build();
        AppTestSupport.mainActivityTimes();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.closeWorkManager();
        System.clearProperty(FrameFolder.PROPERTY);
        // Closed before the next test starts its own server.
        if (server != null) server.close();
        // the alarm settings' in-memory copies as the app starts with them
        QRphoApplication.ALARM_ENABLED = "1";
        // The alarm tests change these statics and re-run QRphoApplication.onCreate. Without this
        // reset a later test would see their values instead of the defaults.
        QRphoApplication.ALARM_DURATION = 15;
        QRphoApplication.ALARM_STOPCODE = "QRPHO123";
    }

    // ---- helpers ----

    private void addEmployee() {
        ContentValues cv = new ContentValues();
        cv.put("staff_name", NAME);
        cv.put("staff_id", ID);
        cv.put("insert_update_time", "2024-01-08 08:00:00");
        cv.put("e_id", 101);
        cv.put("e_stat", 1);
        // insertData returns false on failure. Asserting the result here makes a bad row stop the
        // test at this point, not at some later and less clear check.
        assertTrue(db.insertData("qrpho_employee", cv));
    }

    /** The replacement server, and areyes signed in on this device in user mode as the login leaves it. */
    private void userSignedIn() throws Exception {
        // The server is started before its URL is stored, so the first request made by a screen
        // finds it listening.
        server = new AppTestSupport.TestServer();
        // Set on the static field and in the stored settings alike, so code reading either one
        // reaches the same server.
        QRphoDataSync.SERVER_URL = "https://sync-server.example/";
        setting("SERVER_URL", QRphoDataSync.SERVER_URL);
        setting("wp_username", "areyes");
        setting("wp_userpass", "staff-pass-1");
        // The op_mode pair ties the signed-in device to this employee's ID and name, as a
        // user-mode login does.
        setting("op_mode_id", ID);
        setting("op_mode_name", NAME);
    }

    private Map<String, Object> stored(String key) {
        // The server's saved state for one key, such as "passwords", "profile_photos" or "images",
        // mapped by user name or file name.
        return server.server.store().stateMap(key);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent becomes a plain Intent for the class. setup() runs create, start, resume
        // and visible. Only the activity is returned, so tests that need pause and restart build
        // their own controller.
        return Robolectric.buildActivity(type, intent != null ? intent
                : new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static String toast() {
        // Toasts posted through a handler appear only after the looper runs. The text is then read
        // from the app's own toast layout, so a toast without R.id.toast_message cannot be read
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** The message of the dialog showing, or "". */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the "latest" one, so only a dialog still showing counts.
        // Without that check, a message from an earlier dialog would satisfy a later wait.
        TextView m = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return m != null ? m.getText().toString() : "";
    }

    /** The title of the dialog showing, or "". */
    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // alertTitle is the title view id of the AppCompat alert layout the app's dialogs use.
        TextView t = d != null && d.isShowing() ? d.findViewById(R.id.alertTitle) : null;
        return t != null ? t.getText().toString() : "";
    }

    /** Runs the main looper a frame at a time (giving background threads time) until done, at most 20 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Returns as soon as done is true, and returns quietly when the passes run out. Callers
        // therefore assert the same condition afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // The virtual clock moves one frame interval so that timed frame posts run, and the
            // real sleep gives worker threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FrameFolder.FRAME_INTERVAL_MS));
            Thread.sleep(50);
        }
    }

    /** The preview surface comes up, as it does on a device once the screen is shown. */
    private static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Call this after setup, once the screen has added its callbacks to the fake holder. Each
        // callback is told the surface exists, as the system would tell it.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
    }

    /** The user leaves the screen with Home and comes back to it: the preview surface goes and comes again. */
    private static void leaveAndReturn(ActivityController<?> screen, SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // The surface goes before the lifecycle moves through pause, stop, restart and resume, and
        // comes back after it, in the same order as on a device. The screen must then reopen its
        // camera on the new surface.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(holder);
        screen.pause().stop().restart().resume();
        surfaceCreated(view);
    }

    /** Puts a 640x480 camera frame in the frames folder: the QR code of the text, or a plain face-coloured frame. */
    private static void showFrame(String qrText) throws Exception {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // With no text, the frame is one flat skin tone for the photo screens. With text, it is a
        // white page for the QR code.
        frame.eraseColor(qrText == null ? Color.rgb(200, 160, 130) : Color.WHITE);
        if (qrText != null) {
            // A 360x360 code is drawn at offset (140, 60), which centres it: (640-360)/2 = 140 and
            // (480-360)/2 = 60.
            BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 360, 360);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) frame.setPixel(140 + x, 60 + y, Color.BLACK);
                }
            }
        }
        // The file name is fixed, so each call replaces the frame the camera screens see. The
        // quality argument has no effect on PNG output.
        try (FileOutputStream out = new FileOutputStream(new File(FrameFolder.dir(), "frame.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- user-mode profile: password and photo ----

    @Test
    public void changedPasswordReachesTheServerAndLogsIn() throws Exception {
        userSignedIn();
        UpdateProfile profile = start(UpdateProfile.class, null);
        // a refused change keeps the stored password
        type(profile, R.id.password, "");
        click(profile, "Save");
        runUntil(() -> dialogMessage().equals("The new password is empty."));
        assertEquals("The new password is empty.", dialogMessage());
        assertEquals("staff-pass-1", db.loadAppSettings().get("wp_userpass"));

        // a second change on the same screen sends the first one as the old password
        for (String pass : new String[]{"new-pass-8", "new-pass-9"}) {
            type(profile, R.id.password, pass);
            click(profile, "Save");
            // The wait needs both the dialog and this pass's stored value. On the second pass the
            // first pass's "Password updated." dialog may still be showing, so the stored password
            // is what proves that the second save has finished.
            runUntil(() -> dialogMessage().equals("Password updated.") && pass.equals(db.loadAppSettings().get("wp_userpass")));
        }
        assertEquals("Password updated.", dialogMessage());
        assertEquals("new-pass-9", stored("passwords").get("areyes"));
        assertEquals("new-pass-9", db.loadAppSettings().get("wp_userpass"));
        LoginActivity.AUTH_FOR = 1;
        // A fresh login with the last password succeeds only if the server now holds it.
        assertTrue(new LoginDataSource().login("areyes", "new-pass-9") instanceof Result.Success);

        // a change that never reaches the server is shown as an error and not kept
        server.server.stop();
        type(profile, R.id.password, "new-pass-10");
        click(profile, "Save");
        runUntil(() -> "Error".equals(dialogTitle()));
        assertEquals("Error", dialogTitle());
        assertEquals("new-pass-9", db.loadAppSettings().get("wp_userpass"));
    }

    @Test
    public void photoTakenOnTheProfileScreenBecomesTheServersProfilePhoto() throws Exception {
        userSignedIn();
        // a detailed picture, whose Base64 has "+" signs
        showFrame(NAME);
        // The controller is kept so leaveAndReturn can take the screen through Home and back
        // before the capture.
        ActivityController<UpdatePhoto> controller = Robolectric.buildActivity(UpdatePhoto.class).setup();
        UpdatePhoto screen = controller.get();
        surfaceCreated(screen.findViewById(R.id.take_photo_preview));
        leaveAndReturn(controller, screen.findViewById(R.id.take_photo_preview));
        click(screen, "Take and Save Photo");
        runUntil(screen::isFinishing);

        assertTrue(screen.isFinishing());
        // The server records the file name under the signed-in user.
        assertEquals("my-pic", stored("profile_photos").get("areyes"));
        // The bytes saved in Pictures must equal the server's copy, so the upload arrived byte for
        // byte, without any characters changed on the way.
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "my-pic").toPath()),
                Files.readAllBytes(server.store.resolve("profile").resolve("areyes.jpg")));
    }

    @Test
    public void cameraXPhotoIsUploadedAndKeptOnTheDevice() throws Exception {
        userSignedIn();
        // a detailed picture, whose Base64 has "+" signs
        showFrame(NAME);
        UpdatePhoto2 screen = start(UpdatePhoto2.class, null);
        // Idling lets the camera setup posted to the main thread finish before the save is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.qr_btn_save).performClick();
        runUntil(() -> dialogMessage().equals("Photo Updated!"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        String name = (String) stored("profile_photos").get("areyes");
        // The name is NAME and ID with the space and the hyphen dropped, followed by "-pic".
        assertEquals("AnaReyesEMP0001-pic", name);
        assertTrue(new File(QRphoDataSync.APP_DATA_DIR, name).length() > 0);
        assertArrayEquals(Files.readAllBytes(new File(QRphoDataSync.APP_DATA_DIR, name).toPath()),
                Files.readAllBytes(server.store.resolve("profile").resolve("areyes.jpg")));
    }

    @Test
    public void failedCameraXCaptureClosesTheSavingDialogAndSaysSo() throws Exception {
        userSignedIn();
        // the camera has no frame to give
        UpdatePhoto2 screen = start(UpdatePhoto2.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.qr_btn_save).performClick();
        // The saving dialog is taken right after the click, while it is the latest dialog, so the
        // wait below watches that dialog and no other.
        Dialog saving = ShadowDialog.getLatestDialog();
        runUntil(() -> !saving.isShowing());
        assertFalse(saving.isShowing());
        // The toast shows the capture exception's string form.
        assertTrue(toast().startsWith("androidx.camera.core.ImageCaptureException: No frame"));
    }

    // ---- staff records ----

    @Test
    public void addStaffStoresTheEmployeeAndEditSavesTheChange() {
        addEmployee();
        db.getWritableDatabase().execSQL("UPDATE qrpho_employee SET staff_role=''"); // as the download stores no role
        AddStaff add = start(AddStaff.class, null);
        Spinner roles = add.findViewById(R.id.roles_list);
        // The spinner's entries come from a cursor. The entry whose first column is "0 - NEW" is
        // chosen, so the typed role is stored with the employee.
        for (int i = 0; i < roles.getCount(); i++) {
            if ("0 - NEW".equals(((Cursor) roles.getItemAtPosition(i)).getString(0))) roles.setSelection(i);
        }
        type(add, R.id.emp_name, "Carla Diaz");
        type(add, R.id.emp_id, "EMP-0009");
        type(add, R.id.new_emp_role, "Librarian");
        add.findViewById(R.id.add_emp_button).performClick();
        assertEquals("Employee Added", toast());
        // A successful add clears the form for the next entry.
        assertEquals("", ((EditText) add.findViewById(R.id.emp_name)).getText().toString());
        assertEquals("Carla Diaz Librarian", query("SELECT staff_name || ' ' || staff_role FROM qrpho_employee WHERE staff_id='EMP-0009'"));

        // The rowid identifies the row that the edit screen updates.
        String rowid = query("SELECT rowid FROM qrpho_employee WHERE staff_id='EMP-0009'");
        EmpData emp = new EmpData(rowid, "EMP-0009", "Carla Diaz", null, null, null, null, "Librarian", "0", 1);
        // IS_EDIT with EDIT_EMP opens the same screen filled in from the employee, and its button
        // then updates that row.
        AddStaff edit = start(AddStaff.class, new Intent(app, AddStaff.class).putExtra("IS_EDIT", true).putExtra("EDIT_EMP", emp));
        assertEquals("Carla Diaz", ((EditText) edit.findViewById(R.id.emp_name)).getText().toString());
        type(edit, R.id.emp_name, "Carla Diaz-Ong");
        edit.findViewById(R.id.add_emp_button).performClick();
        assertEquals("Employee Updated", toast());
        assertEquals("Carla Diaz-Ong Librarian", query("SELECT staff_name || ' ' || staff_role FROM qrpho_employee WHERE staff_id='EMP-0009'"));
    }

    @Test
    public void absenceNoteIsStoredOnlyWhenComplete() {
        EmpData emp = new EmpData("1", ID, NAME, null, null, null, null, "Teacher", "101", 1);
        StaffAbsenceNote note = start(StaffAbsenceNote.class, new Intent(app, StaffAbsenceNote.class).putExtra("EMP_DATA", emp));
        assertEquals(NAME, ((TextView) note.findViewById(R.id.rem_staff_name)).getText().toString());
        type(note, R.id.emp_remarks, "Seminar");
        note.findViewById(R.id.save_remarks).performClick();
        // Remarks without both dates are refused, and nothing is stored.
        assertEquals("Fill Up all Details!", toast());

        type(note, R.id.emp_excuse_from, "2024-01-08");
        type(note, R.id.emp_excuse_to, "2024-01-09");
        note.findViewById(R.id.save_remarks).performClick();
        assertEquals("Absence Note Added!", toast());
        assertEquals("EMP-0001 Seminar 2024-01-08 2024-01-09",
                query("SELECT staff_id || ' ' || the_excuse || ' ' || from_date || ' ' || to_date FROM qrpho_emp_excuse"));

        // saving again on the same screen changes that note
        type(note, R.id.emp_remarks, "Seminar in Cebu");
        note.findViewById(R.id.save_remarks).performClick();
        assertEquals("Absence Note Updated!", toast());
        // The count stays at 1, which shows the second save replaced the note rather than adding a
        // second one.
        assertEquals("1 Seminar in Cebu", query("SELECT COUNT(*) || ' ' || the_excuse FROM qrpho_emp_excuse"));
    }

    @Test
    public void attendanceViewTablesThisMonthsLogs() {
        // Logs are dated today by the app's clock, so they fall in the month the screen tables.
        String today = TimeKeeper.DATE_FORMAT.format(TimeKeeper.getTime());
        EmpData emp = new EmpData("1", ID, NAME, null, null, null, null, "Teacher", "101", 1);
        // Only the time in and the time out are filled; the two middle times stay empty.
        emp.addAttendance(new Attendance(today + " 07:55:00", "", "", today + " 17:10:00", TimeKeeper.getTime()));
        StaffAttendanceView view = start(StaffAttendanceView.class, new Intent(app, StaffAttendanceView.class).putExtra("EMP_DATA", emp));
        assertEquals(NAME, ((TextView) view.findViewById(R.id.staff_name)).getText().toString());
        List<String> shown = texts(view.findViewById(R.id.att_view));
        // Times keep 24-hour digits with a marker added, so 17:10:00 is shown as "17:10:00 PM".
        assertTrue(shown.toString(), shown.containsAll(List.of("07:55:00 AM", "17:10:00 PM")));

        // Without EMP_DATA the table shows only its empty-state row.
        view = start(StaffAttendanceView.class, null);
        assertTrue(texts(view.findViewById(R.id.att_view)).contains("-- No Data to show --"));
    }

    @Test
    public void logScreenShowsTheDaysLogsAfterAdminLogin() throws Exception {
        addEmployee();
        ContentValues cv = new ContentValues();
        cv.put("staff_id", ID);
        cv.put("the_date", TimeKeeper.DATE_FORMAT.format(TimeKeeper.getTime()) + " 07:55:00");
        // A log of mode 0 dated today, with no image.
        cv.put("log_mode", 0);
        cv.put("staff_image", "");
        assertTrue(db.insertData("qrpho_attendance", cv));

        LogActivity log = start(LogActivity.class, null);
        // The log table stays hidden until the admin sign-in on this screen succeeds.
        type(log, R.id.auth_user_name, "qrpho");
        type(log, R.id.auth_user_password, "realpeople");
        log.findViewById(R.id.auth_button).performClick();
        View table = log.findViewById(R.id.table_view2);
        // The table is filled and shown off the main thread after the sign-in, so the test waits
        // for it.
        runUntil(table::isShown);
        List<String> shown = texts(table);
        assertTrue(shown.toString(), shown.containsAll(List.of(NAME, ID, "07:55 AM")));
    }

    // ---- settings, terms, update screens ----

    @Test
    public void alarmSettingsAreSavedAndShownAgain() {
        ActivityAlarmSettings settings = start(ActivityAlarmSettings.class, null);
        type(settings, R.id.alarm_duration, "30");
        type(settings, R.id.alarm_stop_code, "STOP9");
        ((Switch) settings.findViewById(R.id.app_alarm)).setChecked(false);
        click(settings, "Save");
        assertEquals("Alarm Settings Saved", toast());
        assertTrue(settings.isFinishing());
        assertEquals("0", QRphoApplication.ALARM_ENABLED);
        assertEquals(30, QRphoApplication.ALARM_DURATION);
        assertEquals("STOP9", QRphoApplication.ALARM_STOPCODE);

        // A new screen fills its fields from the saved settings, not from what the last screen
        // held.
        settings = start(ActivityAlarmSettings.class, null);
        assertEquals("30", ((EditText) settings.findViewById(R.id.alarm_duration)).getText().toString());
        assertEquals("STOP9", ((EditText) settings.findViewById(R.id.alarm_stop_code)).getText().toString());
        assertFalse(((Switch) settings.findViewById(R.id.app_alarm)).isChecked());
    }

    @Test
    public void appStillStartsAfterAnEmptyAlarmDurationWasSaved() {
        ActivityAlarmSettings settings = start(ActivityAlarmSettings.class, null);
        type(settings, R.id.alarm_duration, "");
        // the save stores "" and finishes
        click(settings, "Save");
        assertTrue(settings.isFinishing());
        assertEquals("", db.loadAppSettings().get("alarm_duration"));

        // the next start keeps the default duration
        ((QRphoApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(15, QRphoApplication.ALARM_DURATION);
    }

    @Test
    public void termsProceedOnlyOnceAgreedAndBackCancels() {
        TermsConditionsActivity terms = start(TermsConditionsActivity.class, null);
        View proceed = terms.findViewById(R.id.btn_proceed);
        // Proceed stays disabled until the agree box is checked.
        assertFalse(proceed.isEnabled());
        ((CheckBox) terms.findViewById(R.id.check_agree)).setChecked(true);
        proceed.performClick();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        terms = start(TermsConditionsActivity.class, null);
        // Back goes through the dispatcher, which ends the screen with RESULT_CANCELED.
        terms.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
    }

    @Test
    public void updateDoneRestartsTheAppAtItsSplashScreen() {
        AutoUpdateDoneActivity done = start(AutoUpdateDoneActivity.class, null);
        Intent next = shadowOf(done).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // Both flags, and only these, so the splash screen starts a new task that replaces the old
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(done.isFinishing());
    }

    @Test
    public void placeholderScreensOpen() {
        // These screens are only checked to open and stay open.
        assertFalse(start(AutoUpdateActivity.class, null).isFinishing());
        assertFalse(start(QRScanContactless.class, null).isFinishing());
        assertTrue(texts(start(EnterPasscodeActivity.class, null).getWindow().getDecorView()).contains("Enter Passcode"));
    }

    // ---- camera screens ----

    @Test
    public void scanActivityHandsBackTheQrCodeSeen() throws Exception {
        // The code holds the name and the ID on two lines, as staff badges do.
        showFrame(NAME + "\n" + ID);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        surfaceCreated(scan.findViewById(R.id.scan_activity_view));
        leaveAndReturn(controller, scan.findViewById(R.id.scan_activity_view));
        // The screen has no button to press. It finishes by itself once it reads a code.
        runUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Barcode code = shadowOf(scan).getResultIntent().getParcelableExtra("barcode");
        assertEquals(NAME + "\n" + ID, code.displayValue);
    }

    @Test
    public void sampleScanReadsTheStaffQrThenTakesTheirPhoto() throws Exception {
        addEmployee();
        // MainActivity is set up first, since the scan screen relies on the state that it sets.
        Robolectric.buildActivity(MainActivity.class).setup();
        showFrame(NAME + "\n" + ID);
        ActivityController<SampleScan2> controller = Robolectric.buildActivity(SampleScan2.class,
                new Intent(app, SampleScan2.class).putExtra("log_mode", true)).setup();
        SampleScan2 scan = controller.get();
        surfaceCreated(scan.findViewById(R.id.take_photo_preview));
        leaveAndReturn(controller, scan.findViewById(R.id.take_photo_preview));
        View take_photo = scan.findViewById(R.id.take_photo_button);
        // The photo button appears only after the QR code is read and the ID is found in the
        // database. The greeting then shows the employee's stored name.
        runUntil(take_photo::isShown);
        assertEquals(NAME, ((TextView) scan.findViewById(R.id.greetings_view_emp_nm)).getText().toString());

        // folders take the photo's file names of the next seconds, so it can't be saved; the button comes back
        List<File> taken = new ArrayList<>();
        // Five names cover the current second and the next four, so whichever second the save runs
        // in, its file name is already taken by a folder.
        for (int s = 0; s < 5; s++) taken.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MainActivity.obfuscate(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(TimeKeeper.getTime().getTime() + s * 1000L).getBytes())));
        taken.forEach(File::mkdir);
        take_photo.performClick();
        // After the failed save the button is enabled again, and the screen stays open.
        runUntil(take_photo::isEnabled);
        assertFalse(scan.isFinishing());
        // With the folders gone, the second press can save.
        taken.forEach(File::delete);
        take_photo.performClick();
        runUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(ID, ((EmpData) result.getParcelableExtra("employee")).getId());
        File photo = new File(result.getStringExtra("image_path"));
        assertTrue(photo.length() > 0);
        // "cc" holds the photo's length as text, so a 12345-byte file gives the bytes of "12345".
        assertEquals(String.valueOf(photo.length()), new String(result.getByteArrayExtra("cc")));
    }

    @Test
    public void takePhotoHandsBackTheEmployeesPhoto() throws Exception {
        ActivityController<TakePhotoActivity> controller = takePhotoPreviewing(true);
        TakePhotoActivity screen = controller.get();
        // The greeting shows the ID passed in the "employee" extra.
        assertEquals("ID No. " + ID, ((TextView) screen.findViewById(R.id.greetings_view_emp_id)).getText().toString());
        leaveAndReturn(controller, screen.findViewById(R.id.take_photo_preview));
        // 600 ms of virtual time lets the camera reopen before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.take_photo_button).performClick();
        runUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File photo = new File(shadowOf(screen).getResultIntent().getStringExtra("image_path"));
        // The file name starts with the prefix and the name with its space replaced by an
        // underscore.
        assertTrue(photo.getName(), photo.getName().startsWith("QRpho_IMG_Ana_Reyes_") && photo.length() > 0);
    }

    @Test
    public void takePhotoScreenComesBackAfterAFailedSave() throws Exception {
        ActivityController<TakePhotoActivity> controller = takePhotoPreviewing(false);
        TakePhotoActivity screen = controller.get();
        // folders take the photo's file names of the next seconds, so it can't be saved
        for (int s = 0; s < 5; s++) new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QRpho_IMG_Ana_Reyes_"
                + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(TimeKeeper.getTime().getTime() + s * 1000L) + ".jpg").mkdir();
        screen.findViewById(R.id.take_photo_button).performClick();
        // The failed save is reported by a toast.
        assertEquals("An Error occurred, check Error Log for info...", toast());

        leaveAndReturn(controller, screen.findViewById(R.id.take_photo_preview));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After the failed save and a trip through Home, the screen is still open, with its
        // preview back.
        assertFalse(screen.isFinishing());
    }

    /** TakePhotoActivity started from MainActivity for the employee, its camera preview running. */
    private ActivityController<TakePhotoActivity> takePhotoPreviewing(boolean logIn) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A plain frame with no QR code, because the employee arrives in the extra.
        showFrame(null);
        EmpData emp = new EmpData("1", ID, NAME, null, null, null, null, "Teacher", "101", 1);
        Intent intent = new Intent(app, TakePhotoActivity.class).putExtra("employee", emp);
        ActivityController<TakePhotoActivity> controller = Robolectric.buildActivity(TakePhotoActivity.class,
                logIn ? intent.putExtra("log_mode", true) : intent).setup();
        surfaceCreated(controller.get().findViewById(R.id.take_photo_preview));
        // Time for the preview to start before the caller acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return controller;
    }

    // ---- photo clean-up ----

    @Test
    public void cleanUpUploadsThePhotosTheServerLacks() throws Exception {
        userSignedIn();
        // The install id the clean-up work sends along with its uploads.
        setting("device_install_id", "test-iid");
        File photo = AppTestSupport.photo(app.getFilesDir(), "EMP-0001_20240108075500.jpg");
        // The server holds an attendance record for the employee that lacks this photo, so the
        // photo is one the server is missing.
        server.attendanceWithoutPhoto(ID, "101", photo);
        // the work waits for a charged battery and a validated network
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are set on the active network, the one the work's network check looks
        // at.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        start(CleanUpActivity.class, null);
        // Waits until the upload lands on the server.
        runUntil(() -> server.server.store().hasImage(photo.getName()));
        assertTrue(server.server.store().hasImage(photo.getName()));
        // The uploaded image is filed under the employee's staff_id.
        assertEquals(ID, ((Map<?, ?>) stored("images").get(photo.getName())).get("staff_id"));
    }
}
