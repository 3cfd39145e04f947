/*
 * Runs the attendance kiosk screen. Staff scan a QR code through the login or logout button, the
 * scan and photo activities return their results to onActivityResult, and a logStaff variant
 * writes a qrpho_attendance row; the bitmap and contactless variants also queue a
 * LogDataSyncWorker upload. onCreate wires everything once: the layout chosen by scan method, a
 * location spinner guarded by a credential dialog, a main-looper handler, an executor for
 * in-process polling, many WorkManager jobs, a network callback and three broadcast receivers.
 * Static fields such as SELECTED_LOCATION, OP_MODE and VERSION are shared process-wide and are
 * read when each attendance row is built. onStart reloads the spinner and starts location updates,
 * onStop removes them, onResume enforces storage and time conditions with blocking dialogs, and
 * onDestroy unregisters receivers and stops the executor.
 */
package obmebex.qrattendancemonitor;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import obmebex.qrattendancemonitor.broadcastreceivers.AirplaneModeChangeReceiver;
import obmebex.qrattendancemonitor.servercommands.ServerCommandsFetch;
import obmebex.qrattendancemonitor.ui.login.LoginActivity;
import obmebex.qrattendancemonitor.updates.DBUpdatesScript;
import obmebex.qrattendancemonitor.workers.AppStorageCleanerWorker;
import obmebex.qrattendancemonitor.workers.RequestNotificationWorker;
import obmebex.qrattendancemonitor.workers.TimeCheckWorker;
import obmebex.qrattendancemonitor.workers.WifiCheckWorker;

/**
 * Static fields are process-wide and are reassigned by each onCreate, so they hold the values of
 * the most recently created instance. Instance fields hold views, dialogs, receivers and the
 * executor, which onDestroy releases.
 */
public class MainActivity extends AppCompatActivity {
    public static final boolean DEBUG_MODE = false;
    /**
     * Time boundaries obtained from TimeKeeper in onCreate; this class only stores them.
     */
    public static Date AM, PM;
    /**
     * Shared QRphoDBHelper set in onCreate. Settings writes here go through replaceData on
     * qrpho_app_settings, keyed by settings_key; attendance rows go through insertData on
     * qrpho_attendance.
     */
    private static QRphoDBHelper sql_db;
    /**
     * DATETIME_FORMAT is built in onCreate with the pattern yyyy-MM-dd HH:mm:ss. DATE_FORMAT is
     * taken from TimeKeeper, so it stays null until onCreate has run.
     */
    public static SimpleDateFormat DATETIME_FORMAT, DATE_FORMAT;
    /**
     * Created in onCreate; getGreeting delegates to it, so greetings are only available after an
     * onCreate.
     */
    private static Greetings greeting;
    /**
     * Used by the reboot check to cut a timestamp down to its time of day through a
     * format-then-parse round trip.
     */
    public static SimpleDateFormat TIME_FORMAT;
    private static int PHOTO_CAPTURE;

    /**
     * Loaded from the operational_mode setting in onCreate and null when that setting is absent,
     * hence the null checks before equals. This class writes user_mode and kiosk_mode to it;
     * staff_access_mode is only stored in the database before handing off to StaffActivityMain.
     */
    public static String OP_MODE; //STORES OPERATIONAL MODE OF APP
    /**
     * Request code for LoginActivity when switching to user mode; the matching result stores the
     * user's details as settings rows.
     */
    private int SET_USER_MODE = 1010;
    private ImageView fab;
    /**
     * Set in onCreate and stamped into the app_version column by the fuller logging paths, and
     * into the sync worker input.
     */
    public static String VERSION;
    /**
     * Shown and updated by updateMessageArea, which can hide it again after a delay.
     */
    private TextView message_area;
    /**
     * Message codes compared against msg.what in the handler. onCreate assigns only
     * EVT_LOCATION_CHANGE (7000) and EVT_UPDATE_SCHEDULE (7001); updateLocation runs for
     * EVT_LOCATION_CHANGE.
     */
    public static int SELECTED_LOCATION, REFRESH_EMPLOYEE_TABLE, TOAST_ERROR_NOTIFY, WRITE_ERROR_LOG, EVT_LOCATION_CHANGE, EVT_UPDATE_SCHEDULE;
    /**
     * location_name column of the chosen spinner row; sent as loc_name in the sync worker input
     * but not stored in the attendance row itself.
     */
    public static String SELECTED_LOCATION_NAME;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; onCreate
     * reassigns these same values.
     */
    private int SCAN_REQUEST = 1424, TAKE_PHOTO = 8789, SCAN_N_CAPTURE = 1104, SET_BACKUP_LOC = 10123;
    /**
     * Latest location reading from either provider. The location listeners overwrite it, and the
     * logging methods embed its JSON encoding in the gps column.
     */
    private  volatile QRphoGPSClass curr_gps;

    /**
     * Static handler recreated by each onCreate on the main looper. Callbacks from WorkManager
     * listeners, the network callback and the reboot check use it to move UI work onto the main
     * thread.
     */
    public static Handler handler;
    /**
     * true means login and false means logout. The two buttons set it before launching QRScan, and
     * it is the fallback when a scan result doesn't carry its own flag. Rows store it as "0" for
     * login and "1" for logout.
     */
    public boolean log_mode;
    private Calendar calendar;
    private Button login_button, logout_button;
    private SoundPool sound_effects;
    /**
     * Adapter position of SELECTED_LOCATION. The spinner listener compares against it to tell a
     * user's choice from a programmatic reselection, and reverts to it when a change is cancelled
     * or refused.
     */
    private int SELECTED_LOCATION_INDEX;
    /**
     * Binds the location_name and loc_info columns of the location cursor into the spinner rows.
     * The cursor is supplied later by onStart or updateLocation.
     */
    private SimpleCursorAdapter spin_adapter;
    private Spinner spinner;
    /**
     * Snapshot of the settings loaded once in onCreate. createReUploadWorkers reads qr_entry_id
     * and SERVER_URL from it, so later setting changes aren't seen until the next onCreate.
     */
    private HashMap<String, String> app_settings;
    private static File log_file;
    private boolean fetch_timezone_running = false;
    private PreviewView previewView;
    private EmpData selected_data;

    /**
     * Eight-thread executor for in-process polling, created inside the onCreate try block.
     * onDestroy calls shutdown, which by default cancels the repeating tasks scheduled on it.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Kept in fields so onDestroy can unregister them and null them.
     */
    private BroadcastReceiver tick_receiver;
    public static int NOTIF_ID = 3020;
    /**
     * createNotificationChannel registers its two channels under this ID string and
     * NOTIF_CHANNEL_ID2.
     */
    public static String NOTIF_CHANNEL_ID = "qrpho.obmebex";
    public static int NOTIF_ID2 = 3021;
    public static String NOTIF_CHANNEL_ID2 = "qrpho.obmebex.notifications2";
    public static final String TAG = "MainActivity";
    /**
     * Most recent storage nag built by onResume; its button lambdas dismiss this same field.
     */
    private StorageNag sn;
    private BroadcastReceiver mac_receiver;
    private BroadcastReceiver airplane_mode_receiver;
    /**
     * Mirrors the require_internet setting ("1" means set) and is reloaded on each onResume. While
     * it is true, onResume shows the time-sync dialog. The first location reading or a successful
     * internet probe clears both this field and the setting to "0".
     */
    private boolean require_internet = false;
    /**
     * dialog is the storage warning opened by the fab and closed by positiveAction and
     * negativeAction. The other three are built once in onCreate and shown by the reboot check,
     * the location callbacks and onResume.
     */
    private AlertDialog dialog, require_time_sync_dialog, reboot_dialog, location_dialog;

    /**
     * The order of steps matters. Views and the handler come first, then the settings load that
     * creates scheduler, then createReUploadWorkers, which schedules on scheduler and reads
     * app_settings and OP_MODE. The dialogs built afterwards are shown later by callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        demo_mode = false;
        // Created before onStart registers the location listeners that write into it.
        curr_gps = new QRphoGPSClass();
        // previewView is only looked up for the contactless layout. It stays null in NORMAL mode,
        // and onResume uses it only under CONTACTLESS.
        if(QRphoApplication.SCAN_METHOD == QRphoApplication.QRSCANNING.NORMAL) {
            setContentView(R.layout.activity_main3);
        }
        else {
            setContentView(R.layout.activity_main_contactless);
            previewView = findViewById(R.id.take_photo_preview);
        }
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayShowTitleEnabled(false); //HIDE TOOLBAR TITLE
        // Reassigns the request and event codes. EVT_LOCATION_CHANGE and EVT_UPDATE_SCHEDULE are
        // static, so handler comparisons against them only hold once an onCreate has set them.
        SCAN_REQUEST = 1424;
        TAKE_PHOTO = 8789;
        SCAN_N_CAPTURE = 1104;
        SET_USER_MODE = 1010;
        VERSION = "2.5.2.36.0";
        EVT_LOCATION_CHANGE = 7000;
        EVT_UPDATE_SCHEDULE = 7001;
        SET_BACKUP_LOC = 10123;

        // Reuses the SoundPool loaded by SplashScreen; the play calls here pass the sound IDs
        // SplashScreen exposes, so the splash must have loaded them first.
        sound_effects = SplashScreen.sound_effects;

        //SCHEDULE 18 HOUR INTERVAL SERVER ERROR REPORTING
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // REPLACE cancels any job with the same unique name. Each onCreate therefore restarts
        // these 18-hour and 15-hour periods from now instead of adding duplicates.
        PeriodicWorkRequest pwr1 = new PeriodicWorkRequest.Builder(SendReportWorker.class, 18, TimeUnit.HOURS).build();
        workManager.enqueueUniquePeriodicWork("upload-error-logs", ExistingPeriodicWorkPolicy.REPLACE, pwr1);
        PeriodicWorkRequest pwr2 = new PeriodicWorkRequest.Builder(SendEventLogsWorker.class, 15, TimeUnit.HOURS).build();
        workManager.enqueueUniquePeriodicWork("upload-event-logs", ExistingPeriodicWorkPolicy.REPLACE, pwr2);

        log_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), "QRPHO_LOG.txt");
        greeting = new Greetings();

        logout_button = findViewById(R.id.qr_btn_logout);
        // The two buttons differ only in log_mode, which is false here for a logout. QRScan
        // receives the flag as an extra, and its result returns to onActivityResult under
        // SCAN_N_CAPTURE, where the flag echoed in the result takes priority.
        logout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(MainActivity.this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 202200);
                }
                log_mode = false;
                Intent intent = new Intent(MainActivity.this, QRScan.class);
                intent.putExtra("log_mode", log_mode);
                startActivityForResult(intent, SCAN_N_CAPTURE);
            }
        });

        login_button = findViewById(R.id.qr_btn_login);
        // Same flow as the logout button, with log_mode true for a login.
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(MainActivity.this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 202200);
                }
                log_mode = true;
                Intent intent = new Intent(MainActivity.this, QRScan.class);
                intent.putExtra("log_mode", log_mode);
                startActivityForResult(intent, SCAN_N_CAPTURE);
            }
        });

        message_area = findViewById(R.id.message_area);
        // Runs on the main looper, so messages posted from other threads reach the UI thread. The
        // what checks are separate ifs, so a code equal to several constants runs every matching
        // branch.
        handler = new Handler(Looper.getMainLooper()) {
            // One toast object is reused for all error messages; a new error message is dropped
            // while it is still showing.
            CustomToast my_toast = CustomToast.notifyApp(MainActivity.this);
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == REFRESH_EMPLOYEE_TABLE) {
                    try {
                        loadEmployees();
                    } catch (Exception exc) {
                        writeToErrorLog(exc.toString());
                    }
                }
                if (msg.what == WRITE_ERROR_LOG) {
                    writeToErrorLog(msg.obj + "");
                }

                if (msg.what == TOAST_ERROR_NOTIFY) {
                    if (!my_toast.isShowing()) {
                        my_toast.showMessage(msg.obj + "", Toast.LENGTH_LONG);
                    }
                }

                // arg1 carries the location id, which updateLocation stores and then selects in
                // the spinner.
                if (msg.what == EVT_LOCATION_CHANGE) {
                    updateLocation(msg.arg1);
                }

                if (msg.what == EVT_UPDATE_SCHEDULE) {
                }
            }
        };
        // The adapter starts with no cursor; onStart and updateLocation swap one in with
        // changeCursor.
        spin_adapter = new SimpleCursorAdapter(this, R.layout.loclist_spinner_view2, null,
                new String[] { "location_name", "loc_info"}, new int[] { R.id.location_name, R.id.location_info }, Integer.MIN_VALUE);
        spin_adapter.setDropDownViewResource(R.layout.loclist_spinner_view_dd);

        spinner = findViewById(R.id.spinner);
        // Changing the location needs credentials. The dialog's buttons and its dismiss listener
        // share the authorized flag to decide whether the spinner keeps the new row or snaps back.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean authorized = false;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only a move away from SELECTED_LOCATION_INDEX prompts. The reverting
                // setSelection calls land back on that index, so they don't reopen the dialog.
                if(position != SELECTED_LOCATION_INDEX) {
                    View vw = getLayoutInflater().inflate(R.layout.custom_auth_dialog, null);
                    AlertDialog auth_dialog = new AlertDialog.Builder(MainActivity.this)
                            .setCancelable(true).setTitle("Authorization Required").setView(vw)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    authorized = false;
                                    spinner.setSelection(SELECTED_LOCATION_INDEX);
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TextView auth_user = vw.findViewById(R.id.username);
                                    TextView auth_pass = vw.findViewById(R.id.password);
                                    authorized = false;
                                    // Credentials are checked by sql_db; any failure leaves
                                    // authorized false, which both the warning below and the
                                    // dismiss listener rely on.
                                    if (sql_db.isAuthenticationValid(auth_user.getText().toString(), auth_pass.getText().toString())) {
                                        authorized = true;
                                    }

                                    if (!authorized) {
                                        spinner.setSelection(SELECTED_LOCATION_INDEX);
                                        CustomAlertDialog.showWarning(MainActivity.this, "You are not authorized to Change Location Setting!");
                                    } else if (authorized) {
                                        //SET QR LOCATION SETTING
                                        ContentValues cv = new ContentValues();
                                        // Stored under app_location, the key onCreate reads at the
                                        // next start. Example: choosing a row whose _id is 12
                                        // stores 12, sets SELECTED_LOCATION to 12 and records that
                                        // row's position as the index.
                                        cv.put("settings_key", "app_location");
                                        cv.put("settings_value", id);
                                        SELECTED_LOCATION = (int) id;
                                        // Column 1 is location_name in both spinner queries.
                                        SELECTED_LOCATION_NAME = ((SQLiteCursor) spinner.getItemAtPosition(position)).getString(1);
                                        SELECTED_LOCATION_INDEX = position;
                                        try {
                                            sql_db.replaceData("qrpho_app_settings", cv);
                                            CustomAlertDialog.showSuccess(MainActivity.this, "Location Setting Changed!");
                                        } catch (Exception exc) {
                                            MainActivity.writeToErrorLog(exc.toString());
                                        }
                                    }
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                // Dismiss follows either button and an outside tap. Unless OK
                                // authorized the change, the spinner returns to the saved
                                // position.
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (!authorized) {
                                        spinner.setSelection(SELECTED_LOCATION_INDEX);
                                    }
                                }
                            }).create();
                    auth_dialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?>  arg0) {
            }

        });
        // The adapter is attached after the listener, so the listener is already in place for
        // selections from the initial load.
        spinner.setAdapter(spin_adapter);
        Log.e("SW", "---> "+smallestMeasure(getApplicationContext(), true));
        Log.e("SW", "Orientation Landscape ---> "+(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        Log.e("Display-Rotation", ""+getWindowManager().getDefaultDisplay().getRotation());

        //LOAD QRPHO SETTINGS FROM DATABASE AND SCHEDULE SERVER DATA PULL
        try {
            // Formats and time boundaries are set before the database work, so they are available
            // even if a later step in this block throws.
            DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DATE_FORMAT = TimeKeeper.DATE_FORMAT;
            TIME_FORMAT = TimeKeeper.TIME_FORMAT;
            AM = TimeKeeper.AM();
            PM = TimeKeeper.PM();

            sql_db = QRphoDBHelper.getInstance(this);
            app_settings = sql_db.loadAppSettings();

            Log.e("MainActivity: ", "Setting Device Location.");
            //GET APP LOCATION
            SELECTED_LOCATION = Integer.parseInt((app_settings.get("app_location") == null) ? "0" : app_settings.get("app_location"));
            OP_MODE = app_settings.get("operational_mode");

            //RUN QRPHO SETTINGS IMMEDIATELY THEN SCHEDULE TO RUN EVERY 60 MINUTES
            scheduler = new ScheduledThreadPoolExecutor(8); //CREATE AN 8 THREAD THREAD POOL FOR SCHEDULING

            //DOWNLOADS APP SETTINGS FROM SERVER EVERY 60 MINUTES
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    new QRphoDataSync(MainActivity.this).executeAppSettingsDownload();
                }
            }, 1, 3600, TimeUnit.SECONDS);

            //DOWNLOADS EMPLOYEE DATA EVERY 8 SECONDS
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    new QRphoDataSync(MainActivity.this).setSelectedLocation(SELECTED_LOCATION).executeEmpDataDownload();
                }
            }, 3, 8, TimeUnit.SECONDS);

            //DUMP TIME EVERY 10 SECONDS
            scheduler.scheduleWithFixedDelay(() -> Log.d("Time Checker: ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())), 20, 10, TimeUnit.SECONDS);

        } catch (Exception exc) {
            // Failures are logged and onCreate continues with whatever had been assigned before
            // the throw.
            writeToErrorLog(exc.toString());
            Log.e("QPErr", exc.toString());
        }

        calendar = Calendar.getInstance();
        // Seeded from TimeKeeper's time rather than the system clock.
        calendar.setTime(TimeKeeper.getTime());

        //CREATE NOTIFICATION CHANNEL
        createNotificationChannel();
        //CHECK ROTATION
        switch(getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: {
                Log.e("Rotation: ", "No rotation");
                break;
            }
            case Surface.ROTATION_90: {
                Log.e("Rotation: ", "Rotation 90");
                break;
            }
            case Surface.ROTATION_180: {
                Log.e("Rotation: ", "Rotation 180");
                break;
            }
            case Surface.ROTATION_270: {
                Log.e("Rotation: ", "Rotation 270");
                break;
            }
        }

        //START REUPLOAD lOGS WORKERS
        createReUploadWorkers(workManager);

        // The storage dialog's layout supplies the buttons whose clicks reach positiveAction and
        // negativeAction.
        View view = getLayoutInflater().inflate(R.layout.activity_storage_warning, null);
        dialog = new AlertDialog.Builder(this)
                .setView(view).create();
        // Shown by the reboot check, which restarts the app if it is still visible 4 s later.
        reboot_dialog = new AlertDialog.Builder(this)
                .setView(getLayoutInflater().inflate(R.layout.activity_reboot_warning, null)).create();
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
        reboot_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

        location_dialog = new AlertDialog.Builder(this).setTitle("Warning")
                .setIcon(R.drawable.ic_warning_24px_red)
                .setMessage("GPS disabled. Please re-enable to allow the system time to auto-update.").create();

        // Not cancellable, so its OK button, which opens the location source settings, is the only
        // way out.
        location_dialog.setCancelable(false);
        location_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
        location_dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (vw, button) -> {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });

        // Has no buttons and can't be cancelled. Only code dismisses it: the first location
        // reading or a successful internet probe while require_internet is set.
        require_time_sync_dialog = new AlertDialog.Builder(this).setTitle("Alert")
                .setIcon(R.drawable.ic_warning_24px_red)
                .setMessage("The app has detected a manual time change. You are required to sync your time. Please enable wifi/gps to allow the system to sync time automatically.").create();
        require_time_sync_dialog.setCancelable(false);
        require_time_sync_dialog.setCanceledOnTouchOutside(false);
        require_time_sync_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

        fab = findViewById(R.id.fab);
        // The fab starts hidden; when visible, its click opens the storage dialog.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(v -> dialog.show());

        Log.e(TAG, "Checking SERVER URL " + QRphoDataSync.SERVER_URL);

        // Plays the ready sound once the screen is set up, using the ID SplashScreen loaded.
        sound_effects.play(SplashScreen.qrpho_ready_sound, 1, 1, 1, 0, 1);

        String date_code = obfuscate(TimeKeeper.DATE_FORMAT.format(TimeKeeper.getTime()).getBytes());
        Log.e("Orig Code:", date_code);
        Log.e("Test Code:", date_code.substring(date_code.length() - 5, date_code.length()));

        // demo_mode was cleared at the top of onCreate, so TestData runs every 51 s only if that
        // assignment is changed.
        if(demo_mode) {
            scheduler.scheduleWithFixedDelay(TestData.getInstance(this), 5, 51 , TimeUnit.SECONDS);
        }

        //START FORCEUPLOADING IMAGES
        new ForceUploadImagesTask(getApplicationContext()).execute();

        //LISTEN FOR NETWORK CONNECTIVITY EVENT
        NetworkRequest network_request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        ConnectivityManager con_manage = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // onAvailable marks the network as up and then probes real internet access with an HTTPS
        // request. Only HTTP 200 counts: it marks internet up, clears require_internet and queues
        // QueueDataSyncWorker. A different code or an IOException leaves the internet status
        // unchanged.
        con_manage.registerNetworkCallback(network_request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                EventLogger.getInstance(getApplicationContext()).writeEventToDB(AppEventTypes.CONNECTED_TO_NETWORK, "Connected to Network.");
                WifiCheckWorker.LAST_KNOWN_NETWORK_STATUS.set(true);
                try {
                    // Opening the connection through the Network object sends the probe over that
                    // specific network, not whatever the default route is.
                    HttpsURLConnection conn = (HttpsURLConnection) network.openConnection(new URL("https://www.google.com"));
                    if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        EventLogger.getInstance(getApplicationContext()).writeEventToDB(AppEventTypes.CONNECTED_TO_INTERNET, "Connected to INTERNET.");
                        WifiCheckWorker.LAST_KNOWN_INTERNET_STATUS.set(true);
                        if(require_internet) {
                            require_internet = false;
                            QRphoSettingsObj.getInstance(getApplicationContext()).qrphoPutAppSettings("require_internet", "0");
                            if(require_time_sync_dialog.isShowing()) {
                                require_time_sync_dialog.dismiss();
                            }
                        }
                        //QUEUE DATA SYNC WORKER
                        workManager.enqueue(new OneTimeWorkRequest.Builder(QueueDataSyncWorker.class).build());
                    }
                } catch (IOException e) {
                }
            }

            @Override
            public void onUnavailable() {
                // onUnavailable and onLost record the same two events and set both shared status
                // flags to false.
                super.onUnavailable();
                EventLogger.getInstance(getApplicationContext()).writeEventToDB(AppEventTypes.DISCONNECTED_FROM_INTERNET, "No INTERNET connection.");
                WifiCheckWorker.LAST_KNOWN_INTERNET_STATUS.set(false);
                EventLogger.getInstance(getApplicationContext()).writeEventToDB(AppEventTypes.DISCONNECTED_FROM_NETWORK, "Disconnected from Network.");
                WifiCheckWorker.LAST_KNOWN_NETWORK_STATUS.set(false);
                Log.e("NetConn", "Connection unavailable");
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                EventLogger.getInstance(getApplicationContext()).writeEventToDB(AppEventTypes.DISCONNECTED_FROM_INTERNET, "No INTERNET connection.");
                WifiCheckWorker.LAST_KNOWN_INTERNET_STATUS.set(false);
                EventLogger.getInstance(getApplicationContext()).writeEventToDB(AppEventTypes.DISCONNECTED_FROM_NETWORK, "Disconnected from Network.");
                WifiCheckWorker.LAST_KNOWN_NETWORK_STATUS.set(false);
                Log.e("NetConn", "Connection Lost");
            }
        });

        //REGISTER RECEIVERS
        tick_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(TAG, "Time broadcast capture. " + new Date() + " -- " + intent.getAction());
                if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                    String last_known_time = TimeCheckWorker.LAST_KNOWN_TIME.get();
                    String tz_name = TimeZone.getDefault().getID();
                    int auto_tm = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("change_evt_captured", "date");
                        json.put("change_evt_datetime", new Date());
                        json.put("last_known_time", last_known_time);
                        json.put("dev_timezone_set", tz_name);
                        json.put("dev_auto_time_set", auto_tm);

                        EventLogger.getInstance(context).writeEventToDB(AppEventTypes.DATE_CHANGED, json.toString());
                    } catch (JSONException e) {
                    }
                }
                else {
                    // Any action other than DATE_CHANGED is a TIME_TICK here, because the filter
                    // below registers only these two.
                    TimeCheckWorker.LAST_KNOWN_TIME.set(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                }
            }
        };
        // TIME_TICK is only delivered to receivers registered in code, which is why these actions
        // go through registerReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(tick_receiver, filter);

        // Collects reported MAC addresses in the MAC_IDS setting as a comma-terminated list.
        // contains is a substring test, so an address already present anywhere in the string is
        // skipped. Example: MAC_IDS "A," plus a report of "B" gives "A,B,".
        mac_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mac = intent.getStringExtra("mac");
                String mac_ids = QRphoSettingsObj.getInstance(MainActivity.this).qrphoGetAppSettingsOrDefault("MAC_IDS", "");
                if(mac != null && !mac.equals("00:00:00:00:00:00") && !mac_ids.contains(mac)) {
                    StringBuilder b = new StringBuilder(mac_ids);
                    b.append(mac).append(",");
                    QRphoSettingsObj.getInstance(MainActivity.this).qrphoPutAppSettings("MAC_IDS", b.toString());
                }
            }
        };
        IntentFilter mac_broadcast_filter = new IntentFilter();
        mac_broadcast_filter.addAction("obmebex.qrattendancemonitor.REPORT_FOUND_MAC");
        registerReceiver(mac_receiver, mac_broadcast_filter);

        // Asks the external package for the device MAC. The reply comes back through
        // REPORT_FOUND_MAC, whose receiver is registered above so it is listening before this
        // broadcast goes out.
        Intent find_mac = new Intent("com.qrpho.imagechecker.FIND_MAC");
        find_mac.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(find_mac);

        // Airplane-mode changes are handled entirely by AirplaneModeChangeReceiver; this activity
        // only owns its registration.
        airplane_mode_receiver = new AirplaneModeChangeReceiver();
        IntentFilter ap_broadcast_filter = new IntentFilter();
        ap_broadcast_filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(airplane_mode_receiver, ap_broadcast_filter);
    }

    /**
     * CREATE APP REUPLOAD WORKERS
     */
    private void createReUploadWorkers(WorkManager workManager) {
        //CONSTRAINTS
        Constraints net_const = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Requests built with net_const wait for a connected network and a battery that isn't low.
        // Unique names with REPLACE keep one job per name and restart it on each call, so periodic
        // jobs restart their period at every onCreate. This one downloads settings hourly.
        PeriodicWorkRequest pwr = new PeriodicWorkRequest.Builder(DownloadSettingsWorker.class, 60, TimeUnit.MINUTES)
                .setConstraints(net_const).build();
        workManager.enqueueUniquePeriodicWork("download-settings", ExistingPeriodicWorkPolicy.REPLACE, pwr);

        // Downloads events once after one minute, with no network or battery constraint.
        OneTimeWorkRequest dew = new OneTimeWorkRequest.Builder(DownloadEventsWorker.class).setInitialDelay(1, TimeUnit.MINUTES).build();
        workManager.enqueueUniqueWork("download-events", ExistingWorkPolicy.REPLACE, dew);

        // A plain enqueue, not unique, so each onCreate adds another device-info sync.
        workManager.enqueue(new OneTimeWorkRequest.Builder(DeviceInfoSyncWorker.class).setConstraints(net_const).build());

        //DOWNLOAD PARTICIPANTS PERIODICALLY
        PeriodicWorkRequest pwrr = new PeriodicWorkRequest.Builder(DownloadParticipantsWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(net_const).build();
        workManager.enqueueUniquePeriodicWork("download-participant", ExistingPeriodicWorkPolicy.REPLACE, pwrr);

        // Three UploadBatchLogDataWorker schedules share one class but use distinct unique names
        // and mode tags: every 8 hours (B8H_), every 7 days starting after 10 hours (B7D_), and
        // every 28 days starting after 14 hours (B1M_). The first weekly and monthly runs are
        // therefore offset from now.
        PeriodicWorkRequest pwr_lg_daily = new PeriodicWorkRequest.Builder(UploadBatchLogDataWorker.class, 8, TimeUnit.HOURS)
                .setConstraints(net_const).setInputData(new Data.Builder().putBoolean("perform_check", true).putString("mode", "B8H_").build()).build();
        workManager.enqueueUniquePeriodicWork("reupload-logs-daily", ExistingPeriodicWorkPolicy.REPLACE, pwr_lg_daily);

        //START CHECK-SUBSCRIPTION WORKER
        PeriodicWorkRequest pwr_sc = new PeriodicWorkRequest.Builder(SubscriptionCheckWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(net_const).build();
        // Subscription checks repeat every 15 minutes.
        workManager.enqueueUniquePeriodicWork("check-subscription", ExistingPeriodicWorkPolicy.REPLACE, pwr_sc);

        Data d1 = new Data.Builder().putBoolean("perform_check", true).putString("mode", "B7D_").build();
        Data d2 = new Data.Builder().putBoolean("perform_check", true).putString("mode", "B1M_").build();
        PeriodicWorkRequest pwr_lg_weekly = new PeriodicWorkRequest.Builder(UploadBatchLogDataWorker.class, 7, TimeUnit.DAYS)
                .setInitialDelay(10, TimeUnit.HOURS)
                .setConstraints(net_const).setInputData(d1).build();
        workManager.enqueueUniquePeriodicWork("reupload-logs-weekly", ExistingPeriodicWorkPolicy.REPLACE, pwr_lg_weekly);

        PeriodicWorkRequest pwr_lg_monthly = new PeriodicWorkRequest.Builder(UploadBatchLogDataWorker.class, 28, TimeUnit.DAYS)
                .setInitialDelay(14, TimeUnit.HOURS)
                .setConstraints(net_const).setInputData(d2).build();
        workManager.enqueueUniquePeriodicWork("reupload-logs-monthly", ExistingPeriodicWorkPolicy.REPLACE, pwr_lg_monthly);

        //RUN UPDATE CHECK --- BACKUP APP --- DOWNLOAD APP WORKER
        OneTimeWorkRequest download_otr = new OneTimeWorkRequest.Builder(DownloadAppWorker.class).setConstraints(net_const).build();

        // UpdateCheck, BackupApp and DownloadApp run strictly in that order. If one fails or is
        // cancelled, WorkManager marks the rest of the chain the same way, so the download only
        // runs after both earlier steps succeed.
        workManager.beginWith(new OneTimeWorkRequest.Builder(UpdateCheckWorker.class).setConstraints(net_const).build())
                .then(new OneTimeWorkRequest.Builder(BackupAppWorker.class).setConstraints(net_const).build())
                .then(download_otr).enqueue();

        // Observed with this activity as lifecycle owner, so the install prompt can only appear
        // while the activity is alive. On success, the file_path output of DownloadAppWorker names
        // the downloaded APK.
        workManager.getWorkInfoByIdLiveData(download_otr.getId()).observe(this, info -> {
            if(info != null && info.getState().isFinished()) {
                if(info.getState() == WorkInfo.State.SUCCEEDED) {
                    String apk_path = info.getOutputData().getString("file_path");
                    Log.e("APK_PATH", apk_path);
                    File apk_file = new File(apk_path);

                    Uri fileUri = Uri.fromFile(apk_file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(this, "obmebex.qrattendancemonitor.provider", apk_file);
                    }
                    Uri use_uri = fileUri;
                    AlertDialog d = new AlertDialog.Builder(this)
                            .setTitle("Update").setIcon(R.drawable.ic_warning_24px_red)
                            .setMessage("Please update your app to get new features and bug fixes.")
                            .setNegativeButton("CLOSE", (dialogInterface, i) -> dialogInterface.dismiss())
                            .setPositiveButton("UPDATE", (dialogInterface, i) -> {
                                // The installer gets read permission on the URI and starts in a
                                // fresh task. This activity then finishes, leaving the installer
                                // in front.
                                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, use_uri);
                                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                intent.setDataAndType(use_uri, "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                getApplicationContext().startActivity(intent);
                                finish();
                            }).create();
                    // Can't be cancelled, but CLOSE dismisses it; the update is offered again on
                    // the next successful download.
                    d.setCancelable(false);
                    d.setCanceledOnTouchOutside(false);
                    d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                    d.show();
                }
            }
        });

        // Checks for uploaded images every 4 hours.
        PeriodicWorkRequest pwr_r_daily = new PeriodicWorkRequest.Builder(UploadedImageChecker.class, 4, TimeUnit.HOURS)
                .setConstraints(net_const).build();
        workManager.enqueueUniquePeriodicWork("check-uploaded-images", ExistingPeriodicWorkPolicy.REPLACE, pwr_r_daily);

        //SCHEDULE REBOOT AFTER MIDNIGHT
        scheduler.scheduleWithFixedDelay(() -> {
            Date current_time = TimeKeeper.getTime();
            //REBOOT AFTER 12:30AM AND BEFORE 5:00AM
            Date early_am1 = null, early_am2 = null;
            try {
                early_am1 = TIME_FORMAT.parse("05:00:00");
                early_am2 = TIME_FORMAT.parse("00:30:00");
                current_time = TIME_FORMAT.parse(TIME_FORMAT.format(current_time));
            } catch (ParseException e) {
            }

            if (current_time.after(early_am2) && current_time.before(early_am1)) {
                // The dialog is shown via the handler because this task runs on an executor
                // thread.
                handler.post(() -> reboot_dialog.show());
                //DISMISS DIALOG AFTER 4 SEC AND START REBOOT
                handler.postDelayed(() -> {
                    if(reboot_dialog.isShowing()) {
                        reboot_dialog.dismiss();
                        QRphoApplication.reboot(MainActivity.this);
                    }
                }, 4000);
            }

        }, 2, 2, TimeUnit.DAYS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            consistencyCheck();
        }

        //CHECK WIFI STATUS
        workManager.enqueueUniqueWork("wifi-status-check", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WifiCheckWorker.class).setInitialDelay(5, TimeUnit.SECONDS).build());

        //CHECK TIME FLOW STATUS
        workManager.enqueueUniqueWork("time-flow-check", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(TimeCheckWorker.class).setInitialDelay(9, TimeUnit.SECONDS).build());

        //FETCH SERVER COMMANDS
        workManager.enqueueUniqueWork("fetch-server-commands", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ServerCommandsFetch.class).setConstraints(net_const).build());

        //SCHEDULE REQUEST_NOTIFICATION WORKER
        if(OP_MODE != null && OP_MODE.equals("user_mode")) {
            // Only in user mode. The entry id and server URL come from the app_settings snapshot
            // and are passed to RequestNotificationWorker, which starts after 5 s once a network
            // is connected.
            String eid = app_settings.get("qr_entry_id");
            String url = app_settings.get("SERVER_URL");

            Data input_data = new Data.Builder().putString("SERVER_URL", url).putString("eid", eid).build();
            workManager.enqueueUniqueWork("fetch-notifications", ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(RequestNotificationWorker.class).setInitialDelay(5, TimeUnit.SECONDS).setConstraints(net_const).setInputData(input_data).build());
        }
    }

    /**
     * CHECK FOR AVAILABLE UPDATE FOR EXTERNAL APP
     * @param workManager
     * @param net_const
     */
    private void downloadImageCheck(WorkManager workManager, Constraints net_const) {
        //CHECK IMAGE CHECKER
        PackageInfo packageInfo = imageCheckerInfo();

        // If the external package is installed, its versionName goes to UpdateCheckWorker and the
        // download runs only if that check succeeds. Otherwise the APK is downloaded directly from
        // a fixed URL. Both paths send target_app, and the observer below watches whichever
        // download request was built.
        OneTimeWorkRequest download_otr;
        Data.Builder in_data = new Data.Builder();
        in_data.putString("target_app", "image_checker");
        if(packageInfo != null) {
            in_data.putString("target_app_version", packageInfo.versionName);
            download_otr = new OneTimeWorkRequest.Builder(DownloadAppWorker.class).setInputData(in_data.build()).setConstraints(net_const).build();
            workManager.beginWith(new OneTimeWorkRequest.Builder(UpdateCheckWorker.class).setInputData(in_data.build()).setConstraints(net_const).build())
                    .then(download_otr).enqueue();
        }
        else {
            in_data.putString("download_url", "https://vendor.example/downloads/image-checker-v4.apk");
            download_otr = new OneTimeWorkRequest.Builder(DownloadAppWorker.class).setInputData(in_data.build()).setConstraints(net_const).build();
            workManager.enqueue(download_otr);
        }

        // Same install flow as the app update, but the texts switch between install and update
        // wording depending on whether the package was found. The button label is the title
        // uppercased. With no close button and no cancelling, installing is the only way out of
        // the dialog.
        workManager.getWorkInfoByIdLiveData(download_otr.getId()).observe(this, info -> {
            if(info != null && info.getState().isFinished()) {
                if (info.getState() == WorkInfo.State.SUCCEEDED) {
                    String apk_path = info.getOutputData().getString("file_path");
                    Log.e("APK_PATH", apk_path);
                    File apk_file = new File(apk_path);

                    Uri fileUri = Uri.fromFile(apk_file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(this, "obmebex.qrattendancemonitor.provider", apk_file);
                    }
                    Uri use_uri = fileUri;

                    Resources resources = getResources();
                    //LOAD CUSTOM EXT APP TITLE
                    String a_title = resources.getString(R.string.ext_app_install_title);
                    String a_message = resources.getString(R.string.ext_app_install_message);
                    if(packageInfo != null) {
                        a_title = resources.getString(R.string.ext_app_update_title);
                        a_message = resources.getString(R.string.ext_app_update_message);
                    }

                    AlertDialog d = new AlertDialog.Builder(this)
                            .setTitle(a_title).setIcon(R.drawable.ic_warning_24px_red)
                            .setMessage(a_message)
                            .setPositiveButton(a_title.toUpperCase(), (dialogInterface, i) -> {
                                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, use_uri);
                                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                intent.setDataAndType(use_uri, "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                getApplicationContext().startActivity(intent);
                                finish();
                            }).create();
                    d.setCancelable(false);
                    d.setCanceledOnTouchOutside(false);
                    d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                    d.show();
                }
            }
        });
    }

    /**
     * Returns null when the package isn't installed; the exception is only logged.
     */
    private PackageInfo imageCheckerInfo() {
        PackageInfo inf = null;
        try {
            inf = getApplicationContext().getPackageManager().getPackageInfo("com.qrpho.imagechecker", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MainActivity.class.getSimpleName(), e.toString());
        }
        return inf;
    }

    /**
     * Both channels use IMPORTANCE_HIGH and public lockscreen visibility. Creating a channel whose
     * ID already exists doesn't reset its importance, so calling this on every onCreate is
     * harmless.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel);
            String description = getString(R.string.notif_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setDescription(description);

            CharSequence name2 = getString(R.string.notification_channel2);
            String description2 = getString(R.string.notif_channel_desc2);
            NotificationChannel channel2 = new NotificationChannel(NOTIF_CHANNEL_ID2, name2, importance);
            channel2.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel2.setDescription(description2);

            ArrayList<NotificationChannel> channels = new ArrayList<>();
            channels.add(channel);
            channels.add(channel2);

            // Register the channels with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(channels);

        }
    }

    private void consistencyCheck() {
    }

    /**
     * Shows a confirmation first. AppStorageCleanerWorker is queued, without constraints, only
     * when Clean Data is pressed.
     */
    public void cleanupData(MenuItem item) {
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        AlertDialog d2 = new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("This will only clean-up internal qrpho data and cached images. You may need to delete additional data from your phone to free up more space.")
                .setPositiveButton("Clean Data", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(AppStorageCleanerWorker.class).build();
                    workManager.enqueue(otr);
                })
                .setNegativeButton("Close", (dialogInterface, i) -> dialogInterface.dismiss()).create();
        d2.setCancelable(false);
        d2.setCanceledOnTouchOutside(false);
        d2.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
        d2.show();
    }

    /**
     * Rebuilds the spinner from qrpho_location plus a synthetic Office row (with _id and
     * location_id 0) joined by UNION, which also drops duplicate rows. loc_info is the venue for
     * event rows and the address otherwise. It then finds the row whose location_id, column 5,
     * equals new_location.
     */
    public void updateLocation(int new_location) {
        SELECTED_LOCATION = new_location;
        String office_query = "SELECT 0 _id, '-- Office -- ' location_name, '' loc_type, '' location_code, '' loc_info, 0 location_id";
        String query  = "SELECT location_id _id, location_name, loc_type, location_code, CASE loc_type WHEN 'event' THEN venue ELSE location_address END loc_info, location_id FROM qrpho_location";
        Cursor csr = sql_db.getReadableDatabase().rawQuery(office_query+" UNION "+query, new String[0]);
        spin_adapter.changeCursor(csr);
        spin_adapter.notifyDataSetChanged();
        // Example: new_location 7 stops at the first row with location_id 7 and takes the index
        // and name from it. 0 skips the scan and leaves the previous index and name in place.
        if(SELECTED_LOCATION > 0) {
            do {
                // A fresh cursor starts before its first row, so moveToNext visits every row; the
                // loop ends at the first match or when the rows run out.
                if (!csr.moveToNext()) break;
                if(SELECTED_LOCATION == csr.getInt(5)) {
                    SELECTED_LOCATION_INDEX = csr.getPosition();
                    spinner.setSelection(csr.getPosition());
                    SELECTED_LOCATION_NAME = ((SQLiteCursor)spinner.getItemAtPosition(SELECTED_LOCATION_INDEX)).getString(1);
                    break;
                }
            } while(true);
        }
    }

    /**
     * Delegates to the Greetings instance created in onCreate; login selects the login or logout
     * wording.
     */
    public static String getGreeting(boolean login) throws ParseException {
        return greeting.generateRandGreeting(login);
    }


    /**
     * Only request code 5678, the location permission request, is handled. It re-enters
     * getLocationUpdates, which checks both permissions itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 5678: {
                getLocationUpdates();
                break;
            }
        }
    }

    /**
     * Reads Settings.Secure.LOCATION_MODE and throws SettingNotFoundException when the device has
     * no such value.
     */
    public int getLocationAccuracyMode(Context context) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    }

    /**
     * Any mode below LOCATION_MODE_HIGH_ACCURACY prompts. The only button opens location settings
     * and finishes this activity. A missing setting is ignored and shows nothing.
     */
    public void checkAccuracySettings() {
        try {
            int curr_mode = getLocationAccuracyMode(MainActivity.this);
            if (curr_mode < Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                AlertDialog d = new AlertDialog.Builder(this)
                        .setTitle("Warning").setMessage("Please set Location Mode or Google Location Accuracy to 'High accuracy'.")
                        .setPositiveButton("Set Now", (dialogInterface, i) -> {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            finish();
                        }).create();
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                d.show();
            }
        } catch (Settings.SettingNotFoundException error) {
        }
    }

    //ADDED AT EACH START, REMOVED AT STOP
    private LocationListener network_listener, gps_listener;

    /**
     * Asks for permission only when both fine and coarse location are denied; with either one
     * granted it registers the listeners. The listeners are stored in fields so onStop can remove
     * them.
     */
    private void getLocationUpdates() {
        LocationManager locman = (LocationManager) getSystemService(LOCATION_SERVICE);

        if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] location_requests = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, location_requests, 5678);
        }
        else {

            // Network updates every 3 s, with a minimum distance of 0 so movement never gates
            // delivery. Each reading stores provider "network" and the reading's own time,
            // formatted as dd/MM/yyyy HH:mm:ss.SSS.
            locman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, network_listener = new LocationListener() {
                @Override
                public void onLocationChanged(android.location.Location location) {
                    String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(location.getTime());
                    double lat = location.getLatitude(), lon = location.getLongitude();
                    Log.e("MainActivity", "Network Time: " + time + " GPS Data: " + QRphoGPSClass.qrphoEncodeAsJSON(lat, lon));
                    curr_gps.setLocation(lat, lon, "network", time);
                    // Any reading counts as a successful time sync: it clears the flag, stores "0"
                    // and closes the sync dialog.
                    if(require_internet) {
                        require_internet = false;
                        QRphoSettingsObj.getInstance(getApplicationContext()).qrphoPutAppSettings("require_internet", "0");
                        if(require_time_sync_dialog.isShowing()) {
                            require_time_sync_dialog.dismiss();
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onFlushComplete(int requestCode) {

                }

                @Override
                public void onProviderEnabled(String provider) {
                    // Re-enabling a provider triggers the high-accuracy check.
                    checkAccuracySettings();
                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });

            // GPS updates are requested only on devices that report a GPS provider, so
            // gps_listener can stay null.
            if(locman.getProvider(LocationManager.GPS_PROVIDER) != null) {
                // GPS updates every 2 s; each reading stores provider "gps" and the same time
                // format as the network listener.
                locman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, gps_listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(android.location.Location location) {
                        String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(location.getTime());
                        double lat = location.getLatitude(), lon = location.getLongitude();
                        Log.e("MainActivity", "GPS Time: " + time + " GPS Data: " + QRphoGPSClass.qrphoEncodeAsJSON(lat, lon));
                        curr_gps.setLocation(lat, lon, "gps", time);
                        //SYNCED TIME SUCCESSFULLY
                        if(require_internet) {
                            require_internet = false;
                            QRphoSettingsObj.getInstance(getApplicationContext()).qrphoPutAppSettings("require_internet", "0");
                            if(require_time_sync_dialog.isShowing()) {
                                require_time_sync_dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onFlushComplete(int requestCode) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        checkAccuracySettings();
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // Turning GPS off shows the non-cancellable location dialog, at most one
                        // at a time.
                        if(!location_dialog.isShowing()) {
                            location_dialog.show();
                        }

                    }
                });
            }

        }
    }

    private boolean started;

    /**
     * Cleared in onCreate; only when true does onCreate schedule TestData on the executor.
     */
    private boolean demo_mode;

    /**
     * Starts background file cleanup, reloads the spinner without the Office row, reselects
     * SELECTED_LOCATION, then begins location updates that onStop removes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Lists files in the app's files directory whose name starts with zif2021,
                // contains this device's MAC without colons, or contains ForceUpload.
                // getMacAddress is called once per file inside accept.
                String app_dir = getApplicationContext().getFilesDir().getPath();
                File parent = new File(app_dir);

                File[] ch_nodes = parent.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        String device = DeviceInfoSyncWorker.getMacAddress(getApplicationContext()).replace(":", "");
                        return name.startsWith("zif2021") || name.contains(device) || name.contains("ForceUpload");
                    }
                });

                Calendar c = GregorianCalendar.getInstance();
                if(ch_nodes != null && ch_nodes.length > 0) {
                    for(File f : ch_nodes) {
                        // Deletes a matching file when it was last modified before the moment c
                        // was read, just before this loop; failed deletions are skipped silently.
                        if(f.lastModified() < c.getTime().getTime()) {
                            if(f.delete()) {
                                Log.e("Delete zif", "Deleted");
                            }
                        }
                    }
                }

                return  null;
            }
        }.execute();

        started = true;
        // Same query as updateLocation but without the synthetic Office row, so positions differ
        // between the two cursor versions.
        String query = "SELECT location_id _id, location_name, loc_type, location_code, CASE loc_type WHEN 'event' THEN venue ELSE location_address END loc_info, location_id FROM qrpho_location";
        Cursor csr = sql_db.getReadableDatabase().rawQuery(query, new String[0]);
        spin_adapter.changeCursor(csr);
        spin_adapter.notifyDataSetChanged();
        // Same scan as in updateLocation: match column 5 against SELECTED_LOCATION, then store the
        // position and the name from column 1.
        if(SELECTED_LOCATION > 0) {
            do {
                if (!csr.moveToNext()) break;
                if(SELECTED_LOCATION == csr.getInt(5)) {
                    SELECTED_LOCATION_INDEX = csr.getPosition();
                    spinner.setSelection(csr.getPosition());
                    SELECTED_LOCATION_NAME = ((SQLiteCursor)spinner.getItemAtPosition(SELECTED_LOCATION_INDEX)).getString(1);
                    break;
                }
            } while(true);
        }
        started = false;
        // Called on every start and paired with the removals in onStop, so listeners don't
        // accumulate.
        getLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationManager locman = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Null checks cover starts where permission was missing or no GPS provider existed,
        // leaving a listener unset.
        if(network_listener != null) locman.removeUpdates(network_listener);
        if(gps_listener != null) locman.removeUpdates(gps_listener);
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered and nulled, so a second pass through onDestroy won't
        // unregister it twice.
        if(tick_receiver != null) {
            unregisterReceiver(tick_receiver);
            tick_receiver = null;
        }

        if(mac_receiver != null) {
            unregisterReceiver(mac_receiver);
            mac_receiver = null;
        }

        if(airplane_mode_receiver != null) {
            unregisterReceiver(airplane_mode_receiver);
            airplane_mode_receiver = null;
        }

        super.onDestroy();
        if (isFinishing()) {
        }
        if(scheduler != null) {
            // shutdown stops the executor's repeating tasks: reboot check, data downloads and time
            // dump.
            scheduler.shutdown();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded here because the flag can change while the activity is paused; only the exact
        // value "1" sets it.
        String ri = QRphoSettingsObj.getInstance(getApplicationContext()).qrphoGetAppSettings("require_internet");
        require_internet = (ri != null && ri.equals("1"));

        if(QRphoApplication.SCAN_METHOD == QRphoApplication.QRSCANNING.CONTACTLESS) {
            // In contactless mode, a new camera provider is built on every resume and bound to the
            // preview view found in onCreate.
            new QRphoProcessCamProvider(MainActivity.this, previewView);
        }

        // Thresholds are in bytes with 1E9 as the unit. Below 1E9, the nag offers only an exit
        // that finishes the activity; below 2E9 and below 3E9, it shows a dismissible warning.
        // Example: 1.5E9 bytes free skips the first branch and shows the 2GB warning.
        float min_available_sz = 1E9F;

        //CHECK DISK STORAGE SPACE
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Block count times block size gives bytes. percent_avail floors the ratio, so 12.3E9 free
        // of 64E9 logs 19.0.
        float totalDiskSpace = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        float availableDiskSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        double percent_avail = Math.floor((availableDiskSpace / totalDiskSpace) * 100);
        Log.e("AvailableSpace:", availableDiskSpace+" bytes");
        Log.e("TotalSpace:", totalDiskSpace+" bytes");
        Log.e("PercentAvailable:", percent_avail+"%");

        if(availableDiskSpace < min_available_sz) {
            //FORCE APP CLOSE
            float diff = min_available_sz - availableDiskSpace, div = diff / min_available_sz;
            // Free space is divided by 1E9 for the message text, so 4.5E8 bytes becomes 0.45.
            availableDiskSpace = availableDiskSpace / min_available_sz;
            String sz = ""+availableDiskSpace+(availableDiskSpace < 1 ? "MB" : "GB");
            sn = new StorageNag(this, "Oops!", "Your available disk storage of "+sz+" is less than 1GB required buffer storage for the app to operate. Please manually delete unused files to continue logging in/out.", false);

            sn.showStorageAlert(view -> {
                sn.dismiss();
                finish();
            }, true);
        } else if(availableDiskSpace < (2 * min_available_sz) ) {
            //SHOW WARNING DIALOG (DISK SPACE IS NEARING LIMIT)
            sn = new StorageNag(this, "Low Storage Warning", "Available Storage is now less than 2GB. You need to manually delete unused files.", true);
            sn.showStorageAlert(view -> sn.dismiss(), false);
        } else if(availableDiskSpace < (3 * min_available_sz) ) {
            //SHOW WARNING DIALOG (DISK SPACE IS NEARING LIMIT)
            sn = new StorageNag(this, "Low Storage Warning", "Available Storage is now less than 3GB. You need to manually delete unused files.", true);
            sn.showStorageAlert(view -> sn.dismiss(), false);
        }

        //CHECK AUTO TIME SETTING
        //USE SETTINGS TO GET THE VALUE OF AUTO TIME
        int auto_time = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        // The auto-time and auto-timezone dialogs can both appear, one above the other. Each
        // offers only Set Now, which opens date settings and finishes this activity.
        if(auto_time == 0) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Warning").setMessage("Please set your time settings to 'Auto'.")
                    .setPositiveButton("Set Now", (dialogInterface, i) -> {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        finish();
                    }).create();
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            d.getWindow().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.dialog_background));
            d.show();
        }
        //CHECK TIMEZONE SETTING
        int auto_tz = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        if(auto_tz == 0) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Warning").setMessage("Please set your timezone settings to 'Auto'.")
                    .setPositiveButton("Set Now", (dialogInterface, i) -> {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        finish();
                    }).create();
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            d.getWindow().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.dialog_background));
            d.show();
        }

        //SHOW TIMEZONE INFO
        TimeZone dev_tz = TimeZone.getDefault();
        dev_tz.getRawOffset();

        TimeZone tz = TimeZone.getTimeZone("America/Halifax");

        // The raw offset is in milliseconds; integer division by 3,600,000 truncates to whole
        // hours, so a +5:30 zone (19,800,000 ms) would log 5.
        Log.e("TZ ID", tz.getRawOffset()/(60*60*1000) + " Offset");

        //DIALOG TO FORCE TIME SYNC
        if (require_internet) {
            // Shown on each resume while the flag is set; only a location reading or a confirmed
            // internet probe dismisses it.
            require_time_sync_dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SCAN_REQUEST looks the staff member up from the barcode, then chains to
        // TakePhotoActivity, whose result arrives later under TAKE_PHOTO.
        if(requestCode == SCAN_REQUEST && resultCode == RESULT_OK) {
            if(data != null) {
                Barcode barcode = data.getParcelableExtra("barcode");
                // The staff key is the first line of the scanned text, lowercased and trimmed: "
                // AB12 \nextra" becomes "ab12".
                String staff = barcode.displayValue.split("\n")[0].toLowerCase().trim();
                EmpData employee = sql_db.getEmp(staff);

                // Unknown staff and staff with an active absence note get a toast and no photo
                // step.
                if(employee == null) {
                    CustomToast.notifyApp(this).showMessage("Cannot log-in "+staff.toUpperCase()+", not yet registered!", Toast.LENGTH_LONG);
                    return;
                }

                //CHECK FOR ACTIVE ABSENCE NOTE
                if(employee.getAbsenceNote() != null) {
                    //DISPLAY ACTIVE ABSENT NOTE NOTIF
                    CustomToast.notifyApp(this).showMessage("You have an active absence note, you cannot Log In!", Toast.LENGTH_LONG);
                    return;
                }

                Intent intent = new Intent(this, TakePhotoActivity.class);
                intent.putExtra("employee", employee);
                intent.putExtra("log_mode", log_mode);
                startActivityForResult(intent, TAKE_PHOTO);
            }
        }
        else if(requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            if(data != null) {
                Bundle b = data.getExtras();
                EmpData emp = b.getParcelable("employee");
                // -1 stands for no orientation when the photo activity didn't supply one.
                int image_orient = b.getInt("image_orient", -1);
                try {
                    logStaff(emp, b.getString("image_path"), log_mode, image_orient);
                } catch (Exception e) {
                    Log.e(MainActivity.class.getName(), e.toString());
                }
            }
        }
        else if(requestCode == SCAN_N_CAPTURE && resultCode == RESULT_OK) {
            if(data != null) {
                Bundle b = data.getExtras();
                EmpData emp = b.getParcelable("employee");
                Bitmap image_data = b.getParcelable("image_data");
                String cc = obfuscate(b.getByteArray("cc"));
                try {
                    // The log_mode echoed by QRScan wins; the field value is used only when the
                    // result omits it.
                    logStaff(emp, b.getString("image_path"), b.getBoolean("log_mode", log_mode), image_data, cc);
                } catch (Exception e) {
                    Log.e(MainActivity.class.getName(), e.toString());
                }
            }
        }
        else if(requestCode == SCAN_N_CAPTURE && resultCode == RESULT_CANCELED) {
            if(data != null) {
                if(data.getExtras().getString("todo").equals("update_user_info")) {
                    AlertDialog loading = new AlertDialog.Builder(this).create();
                    loading.setTitle("Update User Info");
                    loading.setMessage("Updating user info please wait!");
                    loading.setCancelable(false);
                    loading.setCanceledOnTouchOutside(false);
                    loading.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

                    //CHECK INTERNET CONNECTIVITY FIRST
                    ConnectivityManager con_manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo is null when there is no default network. Both that and
                    // a disconnected network show an OK-only message and return without queuing
                    // work.
                    NetworkInfo inf = con_manage.getActiveNetworkInfo();
                    if(inf == null || !inf.isConnected()) {
                        loading.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        });
                        loading.setMessage("Please connect your device to the Internet to update user info!");
                        if(!loading.isShowing()) loading.show();

                        return;
                    }

                    if(!loading.isShowing()) loading.show();

                    OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(StaffActivityMain.UserDataSyncWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(otwr);
                    // Intermediate states are ignored. A result message is set only for SUCCEEDED
                    // and FAILED, and the dialog swap is posted to the handler so it runs on the
                    // main thread.
                    WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(otwr.getId()).observe(this, new Observer<WorkInfo>() {
                        @Override
                        public void onChanged(WorkInfo state) {
                            if(state == null || !state.getState().isFinished()) return;
                            AlertDialog d = new AlertDialog.Builder(MainActivity.this).create();
                            d.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> dialogInterface.dismiss());
                            d.setCanceledOnTouchOutside(true);
                            d.setTitle("Update User Info");
                            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

                            if(state.getState() == WorkInfo.State.SUCCEEDED) {
                                d.setMessage("Updating user info finished!");
                            }
                            else if (state.getState() == WorkInfo.State.FAILED) {
                                d.setMessage("Updating user info failed!");
                            }

                            handler.post(() -> {
                                if(loading.isShowing()) loading.dismiss();
                                if(!d.isShowing()) d.show();
                            });
                        }
                    });
                }
            }
        }
        else if(requestCode == SET_USER_MODE && resultCode == RESULT_OK) {
            // Writes thirteen settings rows, each with replaceData keyed by settings_key. The
            // first sets operational_mode to user_mode; the other twelve copy string extras from
            // LoginActivity's result.
            if(data != null) {
                Bundle b = data.getExtras();
                //SET USER MODE
                ContentValues cv1 = new ContentValues();
                cv1.put("settings_key", "operational_mode");
                cv1.put("settings_value", "user_mode");

                ContentValues cv2 = new ContentValues();
                cv2.put("settings_key", "op_mode_id");
                cv2.put("settings_value", b.getString("id"));

                ContentValues cv3 = new ContentValues();
                cv3.put("settings_key", "op_mode_name");
                cv3.put("settings_value", b.getString("name"));

                ContentValues cv_4 = new ContentValues();
                cv_4.put("settings_key", "wp_username");
                cv_4.put("settings_value", b.getString("wp_username"));

                ContentValues cv_5 = new ContentValues();
                cv_5.put("settings_key", "wp_userpass");
                cv_5.put("settings_value", b.getString("wp_userpass"));

                ContentValues cv_6 = new ContentValues();
                cv_6.put("settings_key", "qr_entry_id");
                cv_6.put("settings_value", b.getString("qr_entry_id"));

                ContentValues cv_7 = new ContentValues();
                cv_7.put("settings_key", "qr_profpic_url");
                cv_7.put("settings_value", b.getString("qr_profpic_url"));

                ContentValues cv_8 = new ContentValues();
                cv_8.put("settings_key", "wp_userid");
                cv_8.put("settings_value", b.getString("wp_userid"));

                ContentValues cv_9 = new ContentValues();
                cv_9.put("settings_key", "qr_photo_url");
                cv_9.put("settings_value", b.getString("qr_photo_url"));

                ContentValues cv_10 = new ContentValues();
                cv_10.put("settings_key", "qr_photo_url_login");
                cv_10.put("settings_value", b.getString("qr_photo_url_login"));

                ContentValues cv_11 = new ContentValues();
                cv_11.put("settings_key", "qr_photo_url_logout");
                cv_11.put("settings_value", b.getString("qr_photo_url_logout"));

                ContentValues cv_12 = new ContentValues();
                cv_12.put("settings_key", "qr_user_role");
                cv_12.put("settings_value", b.getString("qr_user_role"));

                ContentValues cv_13 = new ContentValues();
                cv_13.put("settings_key", "qr_user_branch");
                cv_13.put("settings_value", b.getString("qr_user_branch"));

                sql_db.replaceData("qrpho_app_settings", cv1);
                sql_db.replaceData("qrpho_app_settings", cv2);
                sql_db.replaceData("qrpho_app_settings", cv3);
                sql_db.replaceData("qrpho_app_settings", cv_4);
                sql_db.replaceData("qrpho_app_settings", cv_5);
                sql_db.replaceData("qrpho_app_settings", cv_6);
                sql_db.replaceData("qrpho_app_settings", cv_7);
                sql_db.replaceData("qrpho_app_settings", cv_8);
                sql_db.replaceData("qrpho_app_settings", cv_9);
                sql_db.replaceData("qrpho_app_settings", cv_10);
                sql_db.replaceData("qrpho_app_settings", cv_11);
                sql_db.replaceData("qrpho_app_settings", cv_12);
                sql_db.replaceData("qrpho_app_settings", cv_13);

                // Updates the in-memory mode so onPrepareOptionsMenu and the logging methods see
                // user_mode without a restart.
                OP_MODE = "user_mode";
            }
        }
        else if(requestCode == SET_BACKUP_LOC && resultCode == RESULT_OK) {
            if(data != null) {
                Uri uri = data.getData();
                if(uri != null) {
                    // The chosen document URI is passed to DumpDataWorker as a string under
                    // file_path.
                    WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(DumpDataWorker.class).setInputData(new Data.Builder().putString("file_path", uri.toString()).build()).build());
                }
            }
        }
    }

    //STATIC METHOD WRITE TO ERROR LOG
    public static void writeToErrorLog(String err) {
        // A static wrapper so code without an activity reference can log through ErrorLogger.
        ErrorLogger.writeToErrorLog(err);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Titles reflect the current state. In user mode the item offers staff access, otherwise
        // user mode; likewise the scan item offers the method not in use.
        if(OP_MODE != null && OP_MODE.equals("user_mode")) {
            menu.findItem(R.id.set_op_mode).setTitle(R.string.set_staff_access_mode);
        } else {
            menu.findItem(R.id.set_op_mode).setTitle(R.string.set_user_mode);
        }
        if(QRphoApplication.SCAN_METHOD == QRphoApplication.QRSCANNING.NORMAL) {
            menu.findItem(R.id.scan_method).setTitle(R.string.set_scan_contactless);
        } else {
            menu.findItem(R.id.scan_method).setTitle(R.string.set_scan_normal);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        // The menu is inflated only in OFFICE usage; returning true regardless still lets the
        // system show whatever menu results.
        if(SplashScreen.app_usage == SplashScreen.APP_USAGE.OFFICE) {
            inf.inflate(R.menu.menus, menu);
        }
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.main_context_menu, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    /**
     * CLEARS THE SAVED SCAN METHOD SETTING
     * REBOOTS THE APPLICATION
     * @param item
     */
    public void changeCaptureMethod(MenuItem item) {
        // Writes an empty scan_method and restarts the app, so the method is chosen again at
        // startup.
        ContentValues cv_1 = new ContentValues();
        cv_1.put("settings_key", "scan_method");
        cv_1.put("settings_value", "");

        sql_db.replaceData("qrpho_app_settings", cv_1);

        QRphoApplication.reboot(MainActivity.this);
    }

    public void appSettings(MenuItem item) {
        //STARTS SETTINGS ACTIVITY HERE
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void appAddLocation(MenuItem item) {
        startActivity(new Intent(this, LocationActivity.class));
    }

    public void appSearchEmp(MenuItem item) {
        //STARTS SEARCH STAFF ACTIVITY HERE
        startActivity(new Intent(this, ActivitySearch.class));
    }

    public void appAbout(MenuItem item) {
        //STARTS APP ABOUT ACTIVITY HERE
        startActivity(new Intent(this,AboutActivity.class));
    }

    public void uploadAttendanceBy(MenuItem item) {
        //OPEN batchUpload ACTIVITY HERE
        startActivity(new Intent(this, BatchUploadLog.class));
    }
    //MANUAL SERVER SYNC BUTTON
    public void syncData(MenuItem item) {
        // Refuses to start without a connected network. Otherwise it queues a full batch upload
        // from 2015-01-01 with mode SyncD_.
        ConnectivityManager con_manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();
        if(inf == null || !inf.isConnected()) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Error").setMessage("You must be connected to the Internet to Sync data.")
                    .create();
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
            d.show();
            return;
        }

        Data d1 = new Data.Builder().putString("date_fr", "2015-01-01").putString("mode", "SyncD_").build();
        OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(UploadBatchLogDataWorker.class).setInputData(d1).build();
        // The listener is attached to the enqueue operation's result, which completes once the
        // request has been recorded. The dialog creation is posted to the main thread.
        WorkManager.getInstance(getApplicationContext()).enqueue(otwr).getResult().addListener(() -> {
            handler.post(() -> {
                AlertDialog d2 = new AlertDialog.Builder(this).create();
                d2.setTitle("Sync Server");
                d2.setMessage("Sync Server Finished!");
                d2.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                if(!d2.isShowing()) d2.show();
            });
        }, Executors.newSingleThreadExecutor());
    }

    //RE UPDATE DATABASE SCRIPT
    public void reUpdateDatabase(MenuItem item) {
        // The observer is attached before the request is queued, and the request waits 3 s, so no
        // state change is missed. On a terminal state the progress dialog closes, a result dialog
        // shows the worker's errors output, and SendReportWorker is queued whatever the outcome.
        AlertDialog d1 = new AlertDialog.Builder(this)
                .setTitle("Re Update Database").setMessage("Re updating Database Started.")
                .create();
        d1.setCancelable(false);
        d1.setCanceledOnTouchOutside(false);
        d1.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
        d1.show();

        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(DBUpdatesScript.DBUpdateScriptWorker.class).setInitialDelay(3, TimeUnit.SECONDS).build();
        workManager.getWorkInfoByIdLiveData(otr.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo != null && workInfo.getState().isFinished()) {
                    if (d1.isShowing()) d1.dismiss();
                    if(workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        //RE-UPDATE DONE
                        AlertDialog d2 = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Warning")
                                .setMessage("Re-update Database Done. Errors Found: "+workInfo.getOutputData().getString("errors"))
                                .setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss()).create();
                        d2.setCancelable(false);
                        d2.setCanceledOnTouchOutside(false);
                        d2.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                        d2.show();
                    }
                    else if(workInfo.getState() == WorkInfo.State.FAILED || workInfo.getState() == WorkInfo.State.BLOCKED || workInfo.getState() == WorkInfo.State.CANCELLED) {
                        //RE-UPDATE FAILED
                        AlertDialog d3 = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Warning")
                                .setMessage("Re-update Database Encountered an error. Please retry after a few seconds.")
                                .setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss()).create();
                        d3.setCancelable(false);
                        d3.setCanceledOnTouchOutside(false);
                        d3.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                        d3.show();
                    }

                    workManager.enqueue(new OneTimeWorkRequest.Builder(SendReportWorker.class).build());
                }
            }
        });
        workManager.enqueue(otr);
    }

    /**
     * SWITCH BETWEEN CONTACTLESS QR SCAN AND NORMAL QR SCAN
     *
     * @param item
     */
    public void setScanMethod(MenuItem item) {
        // Flips the static scan method, stores CONTACTLESS or NORMAL under scan_method, and
        // reboots so onCreate picks the matching layout.
        ContentValues csm = new ContentValues();
        if(QRphoApplication.SCAN_METHOD == QRphoApplication.QRSCANNING.NORMAL) {
            QRphoApplication.SCAN_METHOD = QRphoApplication.QRSCANNING.CONTACTLESS;
            csm.put("settings_value", "CONTACTLESS");

            setContentView(R.layout.activity_main_contactless);
        }
        else {
            QRphoApplication.SCAN_METHOD = QRphoApplication.QRSCANNING.NORMAL;
            csm.put("settings_value", "NORMAL");

            setContentView(R.layout.activity_main3);
        }
        csm.put("settings_key", "scan_method");
        sql_db.replaceData("qrpho_app_settings", csm);

        QRphoApplication.reboot(this); //REBOOT WHEN TOGGLING BETWEEN LAYOUTS
    }

    //METHOD TO SET OPERATIONAL MODE OF APP
    public void setUserMode(MenuItem item) {
        //CHANGE TITLE TO SHOW OPERATIONAL MODES
        if(item.getTitle().toString().equals("Set as User Mode")) {
            //LOGIN FIRST, RESULT IS HANDLED IN onActivityResult
            Intent i = new Intent(this, LoginActivity.class);
            // Branches on the item's current title text. "Set as User Mode" asks for a login via
            // LoginActivity, and onActivityResult completes it under SET_USER_MODE.
            i.putExtra("AUTH_FOR", 1);
            startActivityForResult(i, SET_USER_MODE);
        }
        else if(item.getTitle().toString().equals("Set to Staff Access")) {
            //SET STAFF-ACCESS MODE
            ContentValues cv1 = new ContentValues();
            // Stores staff_access_mode, then hands over to StaffActivityMain and finishes this
            // screen.
            cv1.put("settings_key", "operational_mode");
            cv1.put("settings_value", "staff_access_mode");

            sql_db.replaceData("qrpho_app_settings", cv1);

            //START STAFF ACTIVITY MAIN
            startActivity(new Intent(this, StaffActivityMain.class));
            finish();
        }
        else {
            //CLEAN OUT OP_MODE_NAME AND OP_MODE_ID
            sql_db.deleteData("qrpho_app_settings", "settings_key=?", new String[]{"op_mode_name"});
            // Any other title returns to kiosk_mode: the user-mode name and id rows are deleted
            // first, then the mode is stored and the item relabeled.
            sql_db.deleteData("qrpho_app_settings", "settings_key=?", new String[]{"op_mode_id"});

            ContentValues cv1 = new ContentValues();
            cv1.put("settings_key", "operational_mode");
            cv1.put("settings_value", "kiosk_mode");

            sql_db.replaceData("qrpho_app_settings", cv1);

            item.setTitle(R.string.set_user_mode);
            OP_MODE = "kiosk_mode";
        }
    }

    /**
     * Refuses to start without a connected network, then shows a progress dialog while
     * DownloadParticipantsWorker runs once.
     */
    public void downloadEmpData(MenuItem item) {
        ConnectivityManager con_manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();
        if(inf == null || !inf.isConnected()) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Error").setMessage("You must be connected to the Internet to download employee data.")
                    .create();
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
            d.show();
            return;
        }

        //RUN DOWNLOAD EMP DATA MESSAGE
        CustomAlertDialogNew alert_diag = new CustomAlertDialogNew(this);
        alert_diag.setDialogTitle("Warning");
        alert_diag.setDialogMessage("Downloading Employee Data");
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadParticipantsWorker.class).build();

        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // Attached before enqueue. On a terminal state it reveals the dialog's OK button and
        // reports success or failure.
        workManager.getWorkInfoByIdLiveData(request.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if(workInfo != null && workInfo.getState().isFinished()) {
                    //SHOW POSITIVE BUTTON
                    alert_diag.togglePositiveButtonVisibility(View.VISIBLE);
                    alert_diag.setDialogMessage(workInfo.getState() == WorkInfo.State.SUCCEEDED ? "Finished downloading employee data." : "Downloading employee data failed.");
                }
            }
        });
        workManager.enqueue(request);
    }


    public void downloadAppData(MenuItem item) {
        ConnectivityManager con_manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();
        if(inf == null || !inf.isConnected()) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Error").setMessage("You must be connected to the Internet to download App data.")
                    .create();
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
            d.show();
            return;
        }

        //RUN DOWNLOAD APP DATA MESSAGE
        new QRphoDataSync(this).setShowMessages(true).executeAppSettingsDownload();
    }
    /**
     * Refuses to start without a connected network. Otherwise it re-uploads today's attendance
     * only: date_fr and date_to are both today in yyyy-MM-dd.
     */
    public void reUploadEmpAttendance(MenuItem item) {
        ConnectivityManager con_manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = con_manage.getActiveNetworkInfo();
        if(inf == null || !inf.isConnected()) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Error").setMessage("You must be connected to the Internet to Upload data.")
                    .create();
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
            d.show();
            return;
        }

        //RUN RE-UPLOAD ALL DAILY ATTENDANCE
        Date dt = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        Data.Builder in_data = new Data.Builder();
        in_data.putString("date_fr", fmt.format(dt));
        in_data.putString("date_to", fmt.format(dt));
        in_data.putString("mode", "UAD_");
        in_data.putBoolean("perform_check", false);
        in_data.putBoolean("use_image_checker", true); //USE IMAGE CHECKER TO UPLOAD MISSING IMAGES IF FOUND

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadBatchLogDataWorker.class).setInputData(in_data.build()).build();

        CustomAlertDialogNew alert_diag = new CustomAlertDialogNew(this);
        alert_diag.setDialogTitle("Warning");
        alert_diag.setDialogMessage("Uploading attendance logs please wait!");

        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        workManager.getWorkInfoByIdLiveData(request.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if(workInfo != null && workInfo.getState().isFinished()) {
                    // count defaults to 0 when the worker returns no such output; errors may be
                    // null and is printed as given.
                    int err_cnt = workInfo.getOutputData().getInt("count", 0);
                    alert_diag.togglePositiveButtonVisibility(View.VISIBLE);
                    alert_diag.setDialogMessage("Upload Attendance Done. " + err_cnt + " Errors Found: " +
                            workInfo.getOutputData().getString("errors"));
                }
            }
        });
        workManager.enqueue(request);
    }

    /**
     * Shows the message in the message area, hiding it after 2.5 seconds when it is the last message.
     *
     * @param message
     * @param last_message
     */
    public void updateMessageArea(String message, boolean last_message) {

        // Each call replaces the text. When last_message is true, the area hides again 2500 ms
        // later via the handler.
        if(!message_area.isShown()) {
            message_area.setVisibility(View.VISIBLE);
        }

        message_area.setText(message);

        if(last_message) {
            handler.postDelayed(() -> message_area.setVisibility(View.INVISIBLE), 2500);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item without calling super or acting on the item.
        return true;
    }

    private void loadEmployees() throws Exception {
        loadEmployees(null);
    }

    private void loadEmployees(String filter) { }

    //VIEW_LOG_ACTIVITY MENU OPTION
    public void viewLogActivity(MenuItem item) {
        startActivity(new Intent(this, LogActivity2.class));
    }

    //LOG_STAFF WITH CONTACTLESS SCAN
    public void logStaffContactless(EmpData staff, String image_path, boolean is_login, byte[] image_data, String cc) throws NullPointerException {
        // The three formats use the default locale, so 14:05 gives "2:05" and "PM" in English. Row
        // insertion only decides whether LogDataSyncWorker is queued; the sound and
        // ContactlessToastActivity follow either way.
        SimpleDateFormat t_fmt = new SimpleDateFormat("h:mm");
        SimpleDateFormat d_fmt = new SimpleDateFormat("E, MMM. dd, yyyy");
        SimpleDateFormat m_fmt = new SimpleDateFormat("a");

        Date actual_date_time = new Date();
        String date_time_t = t_fmt.format(actual_date_time);
        String date_time_d = d_fmt.format(actual_date_time);
        String date_time_m = m_fmt.format(actual_date_time);

        Intent intent = new Intent(this, ContactlessToastActivity.class);
        intent.putExtra("image_data", image_data);
        intent.putExtra("date_time_t", date_time_t);
        intent.putExtra("date_time_d", date_time_d);
        intent.putExtra("date_time_m", date_time_m);
        intent.putExtra("emp_id", staff.getId());
        intent.putExtra("emp_name", staff.getName());
        intent.putExtra("mode", "Logged "+(is_login ? "In":"Out")+"!");

        String time_logged = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(actual_date_time);
        int sound = is_login ? SplashScreen.login_success_sound : SplashScreen.logout_success_sound;
        String sid = staff.getId();
        String log_mode = is_login ? "0" : "1";
        String e_id = staff.getE_id();
        // The gps column takes the latest location reading at the moment of logging.
        String gps = curr_gps.getJSONEncoded();
        ContentValues cvs = new ContentValues();
        cvs.put("staff_id", sid);
        cvs.put("the_date", time_logged);
        cvs.put("staff_image", image_path);
        cvs.put("log_mode", log_mode);
        cvs.put("loc_id", ""+SELECTED_LOCATION);
        cvs.put("op_mode", OP_MODE);
        cvs.put("app_version", VERSION);
        cvs.put("cc", cc);
        cvs.put("e_id", e_id);
        cvs.put("gps", gps);

        // The same values are sent to LogDataSyncWorker only when the insert reports success, with
        // loc_name added.
        boolean log_success = sql_db.insertData("qrpho_attendance", cvs);
        if(log_success) {
            Data data = new Data.Builder().putString("staff_id", sid).putString("the_date", time_logged)
                    .putString("staff_image", image_path).putString("log_mode", log_mode)
                    .putString("loc_id", ""+SELECTED_LOCATION).putString("op_mode", OP_MODE)
                    .putString("app_version", VERSION).putString("cc", cc)
                    .putString("gps", gps).putString("e_id", e_id)
                    .putString("loc_name", SELECTED_LOCATION_NAME).build();

            WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(LogDataSyncWorker.class).setInputData(data).build());
        }

        sound_effects.play(sound, 1, 1, 1, 0, 1);
        startActivity(intent);
    }
    //LOG_STAFF WITH CAPTURED BITMAP
    public void logStaff(EmpData staff, String image_path, boolean is_login, Bitmap image_data, String cc) throws NullPointerException {
        // Writes the same columns as the contactless path. Success plays the sound, shows the
        // toast with the captured bitmap and queues the sync worker; failure shows only a Not
        // Logged toast.
        Date actual_date_time = new Date();
        String time_logged = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(actual_date_time);
        int sound = is_login ? SplashScreen.login_success_sound : SplashScreen.logout_success_sound;
        String sid = staff.getId();
        String log_mode = is_login ? "0" : "1";
        String e_id = staff.getE_id();
        String gps = curr_gps.getJSONEncoded();

        ContentValues cvs = new ContentValues();
        cvs.put("staff_id", sid);
        cvs.put("the_date", time_logged);
        cvs.put("staff_image", image_path);
        cvs.put("log_mode", log_mode);
        cvs.put("loc_id", ""+SELECTED_LOCATION);
        cvs.put("op_mode", OP_MODE);
        cvs.put("app_version", VERSION);
        cvs.put("cc", cc);
        cvs.put("e_id", e_id);
        cvs.put("gps", gps);

        boolean log_success = sql_db.insertData("qrpho_attendance", cvs);
        // Read right after the insert and passed to the worker as rowid.
        long rowid = sql_db.getLast_row_id();
        if(log_success) {
            sound_effects.play(sound, 1, 1, 1, 0, 1);
            LogToast.notifyApp(this).showMessage("Logged "+(is_login ? "In!" : "Out!"), staff, actual_date_time, Toast.LENGTH_SHORT, image_data);

            WorkManager workManager = WorkManager.getInstance(this);
            Data data = new Data.Builder().putLong("rowid", rowid).putString("staff_id", sid).putString("the_date", time_logged)
                    .putString("staff_image", image_path).putString("log_mode", log_mode)
                    .putString("loc_id", ""+SELECTED_LOCATION).putString("op_mode", OP_MODE)
                    .putString("app_version", VERSION).putString("cc", cc)
                    .putString("gps", gps).putString("e_id", e_id)
                    .putString("loc_name", SELECTED_LOCATION_NAME).build();

            OneTimeWorkRequest otr = new OneTimeWorkRequest.Builder(LogDataSyncWorker.class).setInputData(data).build();
            workManager.enqueue(otr);
        } else {
            LogToast.notifyApp(this).showMessage("Not Logged "+(is_login ? "In!" : "Out!"), staff, actual_date_time, Toast.LENGTH_SHORT, image_data);
        }

    }

    //LOG_STAFF WITH IMAGE PATH
    public void logStaff(EmpData staff, String image_path, boolean is_login, int image_orient) throws NullPointerException {
        // Stores no cc and queues no sync worker; the toast loads the photo from image_path using
        // image_orient.
        Date actual_date_time = new Date();
        String time_logged = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(actual_date_time);
        int sound = is_login ? SplashScreen.login_success_sound : SplashScreen.logout_success_sound;
        String sid = staff.getId();
        String log_mode = is_login ? "0" : "1";
        String e_id = staff.getE_id();

        ContentValues cvs = new ContentValues();
        cvs.put("staff_id", sid);
        cvs.put("the_date", time_logged);
        cvs.put("staff_image", image_path);
        cvs.put("log_mode", log_mode);
        cvs.put("loc_id", ""+SELECTED_LOCATION);
        cvs.put("op_mode", OP_MODE);
        cvs.put("app_version", VERSION);
        cvs.put("e_id", e_id);
        cvs.put("gps", curr_gps.getJSONEncoded());

        boolean log_success = sql_db.insertData("qrpho_attendance", cvs);
        if(log_success) {
            sound_effects.play(sound, 1, 1, 1, 0, 1);
            LogToast.notifyApp(this).showMessage("Logged "+(is_login ? "In!" : "Out!"), staff, actual_date_time, Toast.LENGTH_SHORT, image_path, image_orient);
        } else {
            LogToast.notifyApp(this).showMessage("Not Logged "+(is_login ? "In!" : "Out!"), staff, actual_date_time, Toast.LENGTH_SHORT, image_path, image_orient);
        }

    }

    //LOG_STAFF WITH RAW IMAGE DATA
    public void logStaff(EmpData staff, String image_path, boolean is_login, byte[] image_data, int image_orient) throws NullPointerException {
        // Stores only six columns, with no app_version, e_id, gps or cc, and queues no sync
        // worker.
        Date actual_date_time = new Date();
        String time_logged = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(actual_date_time);
        int sound = is_login ? SplashScreen.login_success_sound : SplashScreen.logout_success_sound;

        ContentValues cvs = new ContentValues();
        cvs.put("staff_id", staff.getId());
        cvs.put("the_date", time_logged);
        cvs.put("staff_image", image_path);
        cvs.put("log_mode", is_login ? "0" : "1");
        cvs.put("loc_id", ""+SELECTED_LOCATION);
        cvs.put("op_mode", OP_MODE);
        boolean log_success = sql_db.insertData("qrpho_attendance", cvs);
        if(log_success) {
            sound_effects.play(sound, 1, 1, 1, 0, 1);

            LogToast.notifyApp(this).showMessage("Logged "+(is_login ? "In!" : "Out!"), staff, actual_date_time, Toast.LENGTH_SHORT, image_data, image_orient);
        } else {
            LogToast.notifyApp(this).showMessage("Not Logged "+(is_login ? "In!" : "Out!"), staff, actual_date_time, Toast.LENGTH_SHORT, image_data, image_orient);
        }
    }

    //VIEW_LOG_ACTIVITY_EVENTS MENU OPTION
    public void viewLogActivityEvents(MenuItem item) {
        startActivity(new Intent(this, EventsActivity.class));
    }

    //VIEW_LOG_ACTIVITY_OFFICE MENU OPTION
    public void viewLogActivityOffice(MenuItem item) {
    }

    //BACKUP DATA FUNCTION --- BACKUP DATA TO A USER-SELECTED FILE
    public void backupData(MenuItem item) {
        // The file name joins the MAC without colons and a timestamp in which every non-digit
        // becomes a dash, so yyyy-MM-dd HH:mm:ss turns into yyyy-MM-dd-HH-mm-ss, ending in .qb.
        String mac = DeviceInfoSyncWorker.getMacAddress(getApplicationContext()).replaceAll(":", "");
        String filename = "qrp-"+mac+"-"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeKeeper.getTime()).replaceAll("[^0-9]", "-")+".qb";
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_TITLE, filename);

        // The user picks the destination; the result arrives under SET_BACKUP_LOC and starts
        // DumpDataWorker.
        startActivityForResult(i, SET_BACKUP_LOC);
    }

    /**
     * Computes the diagonal in inches from pixels over densityDpi. Example: 1200x1920 at 240 dpi
     * gives 5 x 8, a diagonal of about 9.43, so it returns true; 7 inches is the cutoff.
     */
    public static boolean isTablet(Context context) {
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Compute screen size
        double screenWidth = (double) displayMetrics.widthPixels / displayMetrics.densityDpi;
        double screenHeight = (double) displayMetrics.heightPixels / displayMetrics.densityDpi;
        double size = Math.sqrt(Math.pow(screenWidth, 2) +
                Math.pow(screenHeight, 2));

        return size >= 7;
    }

    /**
     * Returns the configuration's smallestScreenWidthDp as a double.
     */
    public static double smallestMeasure(Context context, boolean width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;

        //USE SW DS TO DETERMINE TABLETS AND PHONES
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    //DETECT ORIENTATION
    public static boolean isLandscape(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; //Landscape Orientation
    }

    /**
     * MD5 digest of the input, Base64-encoded with the flag value given. It returns an empty
     * string if MD5 is unavailable. The input array must be non-null.
     */
    public static String obfuscate(byte[] input) {
        byte[] digest;
        String s = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(input);
            s = Base64.encodeToString(digest, 11);
        } catch (NoSuchAlgorithmException e) {
            // Should never happen really, maybe an exception is a bit extreme anyway.
        }
        return s;
    }

    /**
     * Returns the MD5 digest as lowercase hex, two characters per byte and 32 in all, or an empty
     * string if MD5 is unavailable.
     */
    public static String md5Hash(byte[] input) {
        byte[] digest;
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(input);
            for (int i = 0; i < digest.length; i++) {
                // & 0xff turns a signed byte into 0-255 before formatting, so -1 prints as "ff"
                // rather than a negative value.
                hexString.append(String.format("%02x", digest[i] & 0xff));
            }

        } catch (NoSuchAlgorithmException e) { }
        return hexString.toString();
    }

    //STORAGE WARNING DIALOG BUTTON CALLBACKS
    public void positiveAction(View view) {
        // Queues PhotoCleanupWorker to run once a network is connected, then closes the storage
        // dialog.
        WorkManager workManager = WorkManager.getInstance(this.getApplicationContext());
        OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(PhotoCleanupWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        workManager.enqueue(otwr);

        dialog.dismiss();
    }

    public void negativeAction(View view) {
        // Closes the storage dialog without queuing anything.
        dialog.dismiss();
    }
}
