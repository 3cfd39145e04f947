/*
 * Runs the camera scan flow end to end, with camera frames read from a PNG that each test writes
 * into a temporary folder named by a system property. Tests add staff rows, draw a QR code into
 * the frame, open MainActivity with camera permission granted, press Login and build QRScan from
 * the intent MainActivity started for a result. QRScan's result is handed back to MainActivity
 * through the shadow, and the tests check attendance rows, toast texts and dialog messages. Waits
 * step the main looper one frame interval at a time, with short real sleeps so the analyzer
 * threads can work.
 */
package obmebex.qrattendancemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowToast;
import standin.FrameFolder;

/**
 * The front camera's frames come from PNG files made here (see standin.FrameFolder): QRScan reads the QR code in
 * them, photographs a registered staff member and hands the photo back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScanTest {
    /**
     * The QR text is this name, a newline and this id; addStaff registers the same pair with e_id
     * 563.
     */
    private static final String NAME = "Juan Dela Cruz", ID = "05-1-00563";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    /**
     * The request MainActivity made when Login was pressed; its intent both starts QRScan and is
     * passed back with the result through receiveResult.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own frame folder, which the rule deletes afterwards; it must be set
        // before any activity reads frames.
        System.setProperty(FrameFolder.PROPERTY, tmp.newFolder("frames").getPath());
        // what SplashScreen leaves behind for the scan screens
        SplashScreen.app_usage = SplashScreen.APP_USAGE.OFFICE;
        SplashScreen.sound_effects = new SoundPool.Builder().build();
        QRphoDataSync.APP_PIC_DIR.mkdirs();
        AppTestSupport.freshDatabase();
        AppTestSupport.initWorkManager();
    }

    @After
    public void tearDown() {
        AppTestSupport.closeWorkManager();
        // Cleared so that no later test reads frames from this test's deleted folder.
        System.clearProperty(FrameFolder.PROPERTY);
    }

    @Test
    public void qrShownToTheCameraIsRead() throws Exception {
        addStaff();
        showQr(NAME + "\n" + ID);
        Activity scan = startQRScanFromMain();
        TextView name = scan.findViewById(R.id.greetings_view_emp_nm);
        // The name appears only after the QR has been decoded and matched to the staff row;
        // runUntil returns quietly on timeout, so the assert below is what fails.
        runUntil(() -> NAME.equals(name.getText().toString()));
        assertEquals(NAME, name.getText().toString());
        assertEquals("ID No. " + ID, ((TextView) scan.findViewById(R.id.greetings_view_emp_id)).getText().toString());
    }

    @Test
    public void staffPhotoGoesBackToMainActivityWhichLogsIt() throws Exception {
        addStaff();
        showQr(NAME + "\n" + ID);
        Activity scan = startQRScanFromMain();

        submitPhoto(scan);

        try (Cursor row = QRphoDBHelper.getInstance(main).getReadableDatabase().rawQuery(
                "SELECT staff_id, log_mode, staff_image FROM qrpho_attendance", null)) {
            // One attendance row: the QR's staff id, log_mode 0 for a login, and a photo file that
            // is not empty at the stored path.
            assertTrue(row.moveToNext());
            assertEquals(ID, row.getString(0));
            assertEquals(0, row.getInt(1));
            assertTrue(new File(row.getString(2)).length() > 0);
        }
        // The confirmation toast has a custom view, whose staff_name field shows the scanned name.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(NAME, ((TextView) toast.getView().findViewById(R.id.staff_name)).getText().toString());
    }

    @Test
    public void logoutOnTheQrsThirdLineIsRecordedAsALogoutAfterLogIn() throws Exception {
        addStaff();
        // logged in earlier today, so a logout is allowed
        QRphoDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO qrpho_attendance (staff_id, the_date, log_mode, staff_image, e_id) VALUES (?, datetime('now'), 0, '', 563)",
                new Object[]{ID});
        // A third line asking for a logout; with the seeded login already present, the newest row
        // must get log_mode 1.
        showQr(NAME + "\n" + ID + "\nlogout");
        submitPhoto(startQRScanFromMain());

        // Ordering by att_id descending picks the row this scan added rather than the seeded
        // login.
        try (Cursor row = QRphoDBHelper.getInstance(main).getReadableDatabase().rawQuery(
                "SELECT log_mode FROM qrpho_attendance ORDER BY att_id DESC LIMIT 1", null)) {
            assertTrue(row.moveToNext());
            assertEquals(1, row.getInt(0));
        }
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Logged Out!", ((TextView) toast.getView().findViewById(R.id.log_mode)).getText().toString());
    }

    @Test
    public void logoutOfStaffWithoutAnEntryIdFindsTheLoginByStaffId() throws Exception {
        addStaff();
        SQLiteDatabase db = QRphoDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // With e_id cleared, and the seeded login inserted without one, the login can be matched
        // only by staff id.
        db.execSQL("UPDATE qrpho_employee SET e_id=NULL");
        db.execSQL("INSERT INTO qrpho_attendance (staff_id, the_date, log_mode, staff_image) VALUES (?, datetime('now'), 0, '')",
                new Object[]{ID});
        showQr(NAME + "\n" + ID + "\nlogout");
        submitPhoto(startQRScanFromMain());

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Logged Out!", ((TextView) toast.getView().findViewById(R.id.log_mode)).getText().toString());
    }

    @Test
    public void unregisteredNameIsRefused() throws Exception {
        // No addStaff here, so the employee table is empty; the toast shows the name in upper
        // case.
        showQr("Pedro Penduko\n05-9-99999");
        startQRScanFromMain();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("Cannot Login PEDRO PENDUKO. Not yet registered!", message.getText().toString());
    }

    @Test
    public void userInfoUpdateTheScanAsksForReportsHowTheUpdateEnded() throws Exception {
        // online, so the update runs; no server is signed in to, so it fails
        AppTestSupport.online();
        // Only the started request is needed; the result is fed straight back to MainActivity
        // below.
        startQRScanFromMain();
        // as QRScan hands back a user-mode QR whose entry id the device lacks
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("todo", QRScan.TODO_UPDATE_USER_INFO));
        // Stops as soon as the showing dialog carries the failure message.
        runUntil(() -> "Updating user info failed!".equals(dialogMessage()));
        assertEquals("Updating user info failed!", dialogMessage());
    }

    /** The message of the dialog showing, or "". */
    private static String dialogMessage() {
        // Only a dialog that is still showing counts; if none shows, or it lacks the standard
        // message view, the result is an empty string.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return m != null ? m.getText().toString() : "";
    }

    @Test
    public void contactlessScanGoesOnToTheNextStaffAfterAPhotoIsSaved() throws Exception {
        addStaff();
        // A second registered staff member, so there is someone new to log after the first.
        QRphoDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO qrpho_employee (staff_name, staff_id, insert_update_time, e_id, e_stat) VALUES ('Maria Clara', '05-1-00564', '2024-01-01 00:00:00', 564, 1)");
        // In contactless mode, MainActivity starts scanning on its own: Login is never pressed in
        // this test.
        QRphoApplication.SCAN_METHOD = QRphoApplication.QRSCANNING.CONTACTLESS;
        showQr(NAME + "\n" + ID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first row; replacing frame.png after that changes what the camera sees to
        // the second code.
        runUntil(() -> ID.equals(AppTestSupport.query("SELECT group_concat(staff_id) FROM qrpho_attendance")));

        showQr("Maria Clara\n05-1-00564");
        runUntil(() -> AppTestSupport.query("SELECT count(*) FROM qrpho_attendance").equals("2"));
        // Both rows in insertion order, and no second row for the first staff member.
        assertEquals(ID + ",05-1-00564", AppTestSupport.query("SELECT group_concat(staff_id) FROM qrpho_attendance"));
    }

    /**
     * The name and id that the QR carries, with e_id 563 and e_stat 1; insertData must report
     * success.
     */
    private static void addStaff() {
        ContentValues cv = new ContentValues();
        cv.put("staff_name", NAME);
        cv.put("staff_id", ID);
        cv.put("insert_update_time", "2024-01-01 00:00:00");
        cv.put("e_id", 563);
        cv.put("e_stat", 1);
        assertTrue(QRphoDBHelper.getInstance(RuntimeEnvironment.getApplication()).insertData("qrpho_employee", cv));
    }

    /** Puts a 640x480 frame with the QR code in the camera's folder. */
    private static void showQr(String text) throws Exception {
        // Example: the 360x360 code is drawn from x 140 to 499 and y 60 to 419, so it is centred
        // in the 640x480 frame: (640 - 360) / 2 = 140 and (480 - 360) / 2 = 60.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) frame.setPixel(140 + x, 60 + y, Color.BLACK);
            }
        }
        // Each call overwrites the same frame.png, so the camera sees only the latest code.
        try (FileOutputStream out = new FileOutputStream(new File(FrameFolder.dir(), "frame.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens MainActivity and presses Login, which starts QRScan for a result. */
    private Activity startQRScanFromMain() {
        // Permission is granted before the activity is created and set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.qr_btn_login).performClick();
        // QRScan is built with this request's intent, so it gets the extras MainActivity passed.
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(QRScan.class, started.intent).setup().get();
    }

    /** QRScan waits for a blink, takes the photo and shows it; confirming hands it back to MainActivity. */
    private void submitPhoto(Activity scan) throws InterruptedException {
        // The preview shows only once the photo has been taken; previewDialog ignores all other
        // dialogs.
        runUntil(() -> previewDialog() != null);
        previewDialog().findViewById(R.id.capture_preview_submit).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The result QRScan set is handed to MainActivity by hand, with the same request intent
        // and RESULT_OK.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
    }

    private static Dialog previewDialog() {
        // A dialog counts only while it is showing and has the submit button, which tells the
        // capture preview from other dialogs.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.capture_preview_submit) != null ? d : null;
    }

    /** Runs the main looper a frame at a time, giving the analyzer threads time, until done (at most 20 s). */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 steps, each advancing the looper by one frame interval and sleeping 50 ms so
        // background analysis gets real time; it returns without failing on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FrameFolder.FRAME_INTERVAL_MS));
            Thread.sleep(50);
        }
    }
}
