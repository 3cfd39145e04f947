package obmebex.qrattendancemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubserver.Json;
import stubserver.ReplacementServer;

/**
 * Shared set-up for the Robolectric tests: a synchronous WorkManager on an in-memory database, a fresh app
 * database, and the replacement server (stubs/server) on port 443 with a copy of its data file.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static void initWorkManager() {
        Context context = RuntimeEnvironment.getApplication();
        Executor direct = Runnable::run;
        Configuration config = new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG)
                .setExecutor(direct).setTaskExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(
                context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    static void closeWorkManager() {
        WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    /** Idles the main looper until the work is finished; returns its last info. */
    static WorkInfo awaitWork(UUID id) throws Exception {
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        WorkInfo info = null;
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            info = wm.getWorkInfoById(id).get();
            if (info != null && info.getState().isFinished()) {
                break;
            }
        }
        return info;
    }

    /** Idles the main looper until every unique work of that name is finished; returns their infos. */
    static List<WorkInfo> awaitUniqueWork(String name) throws Exception {
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> infos = null;
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            infos = wm.getWorkInfosForUniqueWork(name).get();
            if (infos.stream().allMatch(w -> w.getState().isFinished())) {
                break;
            }
        }
        return infos;
    }

    /** Drops QRphoDBHelper's singleton so this test's application gets a new database, and the loggers with it. */
    static QRphoDBHelper freshDatabase() throws Exception {
        Field instance = QRphoDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((QRphoDBHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        QRphoDBHelper db = QRphoDBHelper.getInstance(context);
        // these singletons hold the database they were made with
        ErrorLogger.createInstance(context);
        EventLogger.createInstance(context);
        QRphoSettingsObj.createInstance(context);
        return db;
    }

    /** The date and time formats and the AM/PM cut-offs that MainActivity.onCreate sets for the log screens. */
    static void mainActivityTimes() {
        MainActivity.DATETIME_FORMAT = TimeKeeper.DATETIME_FORMAT;
        MainActivity.DATE_FORMAT = TimeKeeper.DATE_FORMAT;
        MainActivity.TIME_FORMAT = TimeKeeper.TIME_FORMAT;
        MainActivity.AM = TimeKeeper.AM();
        MainActivity.PM = TimeKeeper.PM();
    }

    /** The active network gets internet, validated: what the workers' connected-network constraint waits for. */
    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    /** Stores an app setting in qrpho_app_settings, as the app does. */
    static void setting(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("settings_key", key);
        cv.put("settings_value", value);
        QRphoDBHelper.getInstance(RuntimeEnvironment.getApplication()).replaceData("qrpho_app_settings", cv);
    }

    /** An app setting's value, or null. */
    static String setting(String key) {
        return query("SELECT settings_value FROM qrpho_app_settings WHERE settings_key=?", key);
    }

    /** The first column of the query's first row in the app database, or null. */
    static String query(String sql, String... args) {
        QRphoDBHelper db = QRphoDBHelper.getInstance(RuntimeEnvironment.getApplication());
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the one view of the activity's window that shows exactly that text. */
    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !((TextView) v).getText().toString().equals(text));
        assertEquals(text, 1, found.size());
        assertTrue(found.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every TextView in the tree, trimmed, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Lays the view out on a 1080x1920 screen, so that list rows are made. */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper (and lets the app's background tasks finish) until the condition holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small grey JPEG photo in that folder. */
    static File photo(File dir, String name) throws Exception {
        return photo(dir, name, Color.GRAY);
    }

    /** A small JPEG photo of that colour in that folder: sent as Base64, a white one holds "+" signs, a grey one none. */
    static File photo(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The photo as the uploads send it: decoded and compressed again as a JPEG of that quality. */
    static byte[] sentPhoto(File photo, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapFactory.decodeFile(photo.getPath()).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** The bytes of the image of that name that the server stored. */
    static byte[] storedImage(TestServer server, String name) throws Exception {
        return Files.readAllBytes(server.server.store().file("images", name));
    }

    /** The broadcasts that hand photos over to the image checker app. */
    static List<Intent> imageCheckerBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.qrpho.imagechecker.SEND_IMAGE_TO_SERVER2".equals(i.getAction())).toList();
    }

    /** A photo file in that folder that no longer decodes. */
    static File brokenPhoto(File dir, String name) throws Exception {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), "not an image".getBytes()).toFile();
    }

    /** The replacement server on port 443, serving a copy of stubs/server/data.json, storing in a temp folder. */
    static final class TestServer implements AutoCloseable {
        final Path data;
        final Path store;
        final ReplacementServer server;

        TestServer() throws Exception {
            data = Files.createTempFile("data", ".json");
            Files.copy(ReplacementServer.home().resolve("data.json"), data,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            store = Files.createTempDirectory("store");
            server = new ReplacementServer(data, store);
            server.listen(443);
        }

        /** An attendance row this device (iid test-iid) uploaded earlier, whose photo the server never got. */
        void attendanceWithoutPhoto(String staffId, String eid, File photo) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("staff_id", staffId);
            row.put("e_id", eid);
            row.put("staff_image", photo.getPath());
            row.put("iid", "test-iid");
            server.store().stateList("attendance").add(row);
        }

        /** Edits the data file as the person running the server would. */
        void editData(Consumer<Map<String, Object>> edit) throws Exception {
            Map<String, Object> d = Json.obj(Json.parse(Files.readString(data)));
            edit.accept(d);
            Files.writeString(data, Json.write(d));
        }

        @Override
        public void close() throws Exception {
            server.stop();
            try (Stream<Path> files = Files.walk(store)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            Files.delete(data);
        }
    }
}
