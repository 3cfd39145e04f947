package obmebex.qrattendancemonitor.workers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records whether the device is on a network and whether that network has working internet (as
 * validated by the system) in the fields MainActivity's network callback also keeps up to date.
 */
public class WifiCheckWorker extends Worker {
    public static final AtomicBoolean LAST_KNOWN_NETWORK_STATUS = new AtomicBoolean(false);
    public static final AtomicBoolean LAST_KNOWN_INTERNET_STATUS = new AtomicBoolean(false);

    public WifiCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        ConnectivityManager con_manage = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = con_manage.getActiveNetwork();
        NetworkCapabilities caps = network != null ? con_manage.getNetworkCapabilities(network) : null;

        LAST_KNOWN_NETWORK_STATUS.set(caps != null);
        LAST_KNOWN_INTERNET_STATUS.set(caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        return Result.success();
    }
}
