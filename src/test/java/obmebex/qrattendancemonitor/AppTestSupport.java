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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the Robolectric tests: a synchronous WorkManager on an in-memory database. */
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
}
