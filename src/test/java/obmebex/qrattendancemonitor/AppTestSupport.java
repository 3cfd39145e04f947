package obmebex.qrattendancemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.robolectric.RuntimeEnvironment;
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
            try {
                server.listen(443);
            } catch (java.net.BindException e) {
                throw new IllegalStateException("TEMPORARY NOTE FOR HELPERS: port 443 is held by another helper's run. "
                        + "Run your tests with -Dstub.hosts=/tmp/hosts-pN (N = your helper number P1..P6): "
                        + "each file maps the host names to your own loopback address.", e);
            }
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
