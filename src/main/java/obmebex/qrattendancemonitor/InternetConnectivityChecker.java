/*
 * Runs as a WorkManager job that tests Internet access once per run. When the test fails, it
 * records the requirement in app settings and asks the user to connect. Both the check and the
 * dialog happen inside doWork.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks reachability through the active network with an HTTPS request. If there is no active
 * network, the request fails or the response is not 200, it stores require_internet = "1" and
 * shows a blocking dialog.
 */
public class InternetConnectivityChecker extends Worker {
    private Context context;
    /**
     * Starts true and is only set to false, so the dialog appears exactly when a failure path ran.
     */
    private boolean has_connectivity = true;
    public InternetConnectivityChecker(Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork(){
        ConnectivityManager con_manage = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = con_manage.getActiveNetwork();
        try {
            // No active network counts as no connectivity, as a failed request does.
            if(network == null) throw new IOException("No active network");
            URL url = new URL("https://www.google.com");
            // Network.openConnection sends the request over that specific network, not the default
            // route.
            HttpsURLConnection urlConnection = (HttpsURLConnection) network.openConnection(url);
            // Any status other than 200, including a redirect, counts as no connectivity.
            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                has_connectivity = false;
                QRphoSettingsObj.getInstance(context).qrphoPutAppSettings("require_internet", "1");
            }
        } catch (IOException e) {
            has_connectivity = false;
            QRphoSettingsObj.getInstance(context).qrphoPutAppSettings("require_internet", "1");
        }

        if(!has_connectivity){
            // OK opens the Wi-Fi settings screen, and back or an outside touch cannot dismiss the
            // dialog, so OK is the only way to close it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Alert")
                    .setMessage("Please connect to a network with Internet to proceed.")
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        context.startActivity(intent);
                    }).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
            dialog.show();
        }
        // Success is returned on every path, so WorkManager schedules no retry.
        return Result.success();
    }
}
