/*
 * Startup activity that shows a splash layout and loads the app's sound effects into a shared
 * SoundPool. After a two-second delay it reads stored settings, asks for missing runtime
 * permissions and then walks a setup chain until the device is ready. The chain is
 * checkSettingValues: it checks, in order, the server URL, the operational mode, the install
 * authorisation and, for kiosk mode, a device location. It launches the screen for the first
 * missing one with startActivityForResult, and onActivityResult writes the answer into the
 * qrpho_app_settings table through QRphoDBHelper, mirrors it in the matching field and calls
 * checkSettingValues again. Once all are present it opens MainActivity or StaffActivityMain and
 * finishes, so settings fields and database rows must be updated together.
 */
package obmebex.qrattendancemonitor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import obmebex.qrattendancemonitor.ui.login.LoginActivity;

/**
 * Static fields here are read by other code after this activity finishes; the instance fields only
 * drive the setup chain.
 */
public class SplashScreen extends AppCompatActivity {
    /**
     * Built with a single stream, so at most one sound plays at a time; it is static so later
     * screens play through the same pool.
     */
    public static SoundPool sound_effects;
    /**
     * Sample ids returned by SoundPool.load in onCreate, which a caller passes to
     * sound_effects.play; they hold 0 until onCreate has run.
     */
    public static int hello_sound, goodbye_sound, success_sound, fail_sound, qrpho_ready_sound, login_success_sound,
            logout_success_sound;
    public static int not_allowed_sound, not_allowed_um_sound, not_registered_sound, take_photo_sound,
            oops_login, oops_logout, oops_no_login, inactive_status;

    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult ignores results
     * under any other code.
     */
    private int QRPHO_PERMISSIONS = 4321;
    /**
     * Request codes for the setup screens; each value must differ so onActivityResult can tell
     * which screen returned.
     */
    private int AUTH_USE_DEVICE = 2019;
    private int DEVICE_OPERATION = 2020;
    private int USER_AUTH = 2021;
    private int STAFF_AUTH = 2022;
    private int DEVICE_LOCATION = 2023;
    private int TERMS_CONDITION = 2024;
    /**
     * These mirror settings rows loaded at startup; null in _URL_, _OP_, _AUTH_ or _UID_ marks a
     * setup step that checkSettingValues still has to run.
     */
    private String _URL_;
    private String _OP_;
    private String _AUTH_;
    private String  _UID_;
    private String _TOC_;
    private String _EXPIRY_;
    /**
     * Reset to false on each settings load and set true only after a kiosk-mode authorisation in
     * this session, so the location screen is asked for right after that login and not on later
     * launches.
     */
    private boolean REQUIRE_LOCATION;

    /**
     * Key-to-value map of the settings table, filled inside the delayed runnable; runMain and
     * runStaffAccessMain read device_install_id from it, so it must be loaded before either runs.
     */
    public HashMap<String, String> settings;
    private QRphoDBHelper sql;
    /**
     * Set on every onCreate; static so other code can read it without a reference to this
     * activity.
     */
    public static APP_USAGE app_usage;

    /**
     * Kind of site the app serves; onCreate always picks OFFICE.
     */
    public enum APP_USAGE{
        SCHOOL,
        OFFICE,
        EVENT
    }
    /**
     * Sets up shared state at once and defers the settings and permission work by 2000 ms, so the
     * splash layout stays on screen for at least that long.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // One helper from getInstance, kept in sql for every settings read and write in this
        // class.
        sql = QRphoDBHelper.getInstance(this);
        // Called for its side effect of handing the logger the application context; the returned
        // instance is not kept.
        ErrorLogger.getInstance(getApplicationContext());
        app_usage = APP_USAGE.OFFICE;

        // Set before any other step so code reached later can rely on the files directory being
        // published.
        QRphoApplication.FILES_DIR = getFilesDir();

        setContentView(R.layout.splash_screen);
        EventLogger.getInstance(this).writeEventToDB(AppEventTypes.APP_STARTED, "App started @ "+new Date());
        // The Handler is created on the main thread, so the runnable also runs there and may start
        // activities and show dialogs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // showPermissionRequests only posts its work, so that work runs after this
                // runnable returns; by then the settings fields below are filled, which
                // checkSettingValues depends on.
                showPermissionRequests();
                settings = sql.loadAppSettings();
                // The keys read here must match those written in onActivityResult and
                // checkSettingValues, such as operational_mode and install_auth.
                _URL_ = settings.get("SERVER_URL");
                _OP_ = settings.get("operational_mode");
                _AUTH_ = settings.get("install_auth");
                _UID_ = settings.get("op_mode_id");
                _TOC_ = settings.get("terms_and_condition");
                _EXPIRY_ = settings.get("expiry_date");
                String scan_type = settings.get("scan_method");
                // Only the exact string CONTACTLESS selects contactless scanning; any other value,
                // including a missing key, gives NORMAL.
                QRphoApplication.SCAN_METHOD = "CONTACTLESS".equals(scan_type)
                        ? QRphoApplication.QRSCANNING.CONTACTLESS : QRphoApplication.QRSCANNING.NORMAL;
                REQUIRE_LOCATION = false;
                // Logs the URL already held by QRphoDataSync before the stored one replaces it
                // below.
                Log.e("SplashScreen","Start URL: "+QRphoDataSync.SERVER_URL);
                Log.e("SplashScreen","URL: "+_URL_);
                Log.e("SplashScreen","OP: "+_OP_);
                Log.e("SplashScreen","AUTH: "+_AUTH_);
                Log.e("SplashScreen","DATA DIR: "+QRphoApplication.FILES_DIR);
                if(_URL_!=null){
                    if(_URL_.contains("http://")){
                        _URL_ = _URL_.replace("http://","https://");
                        ContentValues cv1 = new ContentValues();
                        cv1.put("settings_key","SERVER_URL");
                        cv1.put("settings_value",_URL_);
                        sql.replaceData("qrpho_app_settings",cv1);
                    }
                    // Only a non-null URL updates the shared sync URL; with none stored,
                    // checkSettingValues sends the user to LoginActivity to supply one.
                    QRphoDataSync.SERVER_URL = _URL_;
                }
            }
        }, 2000);
        // Arguments are maximum streams (1), stream type (music) and sample-rate quality (0).
        sound_effects = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        // Loading is asynchronous; this listener only logs each sample id with its status, where 0
        // means success, and nothing else waits for it.
        sound_effects.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.e("LoadSound"," ID="+sampleId+" || status="+status);
            }
        });
        // Each load below returns the sample id kept in the matching static field; all use
        // priority 1.
        Context app_context = getApplicationContext();
        qrpho_ready_sound = sound_effects.load(app_context,R.raw.qrpho_ready,1);
        login_success_sound = sound_effects.load(app_context,R.raw.login_success,1);
        logout_success_sound = sound_effects.load(app_context,R.raw.logout_success,1);
        hello_sound = sound_effects.load(app_context,R.raw.hello,1);
        goodbye_sound = sound_effects.load(app_context, R.raw.goodbye,1);
        not_allowed_sound = sound_effects.load(app_context,R.raw.not_allowed,1);
        not_registered_sound = sound_effects.load(app_context,R.raw.not_registered,1);
        take_photo_sound = sound_effects.load(app_context, R.raw.taking_photo,1);
        not_allowed_um_sound = sound_effects.load(app_context,R.raw.not_allowed_um,1);
        oops_login = sound_effects.load(app_context,R.raw.oops_login,1);
        oops_logout = sound_effects.load(app_context, R.raw.oops_logout,1);
        oops_no_login = sound_effects.load(app_context, R.raw.oops_no_login,1);
        inactive_status = sound_effects.load(app_context,R.raw.set_to_inactive_ofc,1);
        success_sound = sound_effects.load(app_context,R.raw.success,1 );
        fail_sound = sound_effects.load(app_context, R.raw.fail, 1);
    }

    /**
     * Asks for whatever getRequiredPermissions still reports missing; when nothing is missing it
     * goes straight to checkSettingValues, skipping runInstallSequence. Above API 23 the
     * activity's own request is used, on API 23 and below ActivityCompat's; both answer in
     * onRequestPermissionsResult under QRPHO_PERMISSIONS.
     */
    public void showPermissionRequests(){
        new Handler().post(()->{
            String[] permissions = getRequiredPermissions();
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M&&permissions.length>0){
                    myRequestPermissions(permissions);
                } else if(permissions.length>0){
                    ActivityCompat.requestPermissions(SplashScreen.this, permissions, QRPHO_PERMISSIONS);
                } else {
                    checkSettingValues();
                }
        });

    }

    /**
     * Runs once the crucial permissions are granted: points the sync data directory at the app's
     * files directory, makes sure the picture directory exists, then continues the setup chain. If
     * mkdirs fails the picture directory falls back to the files directory, and any exception is
     * logged while the chain still continues.
     */
    public void runInstallSequence(){
        try{
            QRphoDataSync.APP_DATA_DIR = getFilesDir();
            if(!QRphoDataSync.APP_PIC_DIR.exists()){
                if(!QRphoDataSync.APP_PIC_DIR.mkdirs()){
                    QRphoDataSync.APP_PIC_DIR = getFilesDir();
                }
            }
        } catch (Exception e){
            Log.e("FileDir:",e.toString());
        }
        // Logged whether or not the try block finished.
        Log.e("FileDir:",QRphoDataSync.APP_DATA_DIR.getPath());
        checkSettingValues();
    }

    /**
     * Only a denied CAMERA or WRITE_EXTERNAL_STORAGE blocks progress; other denials are ignored.
     * Example: CAMERA granted and READ_PHONE_STATE denied leads straight to runInstallSequence.
     */
    @Override
    public void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(id,permissions,grantResults);
        if(id == QRPHO_PERMISSIONS){
            boolean crucial_permissions_granted = true;
            // permissions and grantResults are parallel arrays, so index i pairs each name with
            // its result.
            for(int i = 0; i<permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    crucial_permissions_granted = false;
                } else if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)&&grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    crucial_permissions_granted = false;
                }
            }
            if(!crucial_permissions_granted){
                // The dialog can only be closed with OK, and OK asks again for whatever is still
                // missing, so the chain continues only once both permissions are held.
                AlertDialog d = new AlertDialog.Builder(SplashScreen.this)
                        .setTitle("Warning")
                        .setIcon(R.drawable.ic_warning_24px_red)
                        .setMessage("You need to allow CAMERA and EXTERNAL STORAGE permissions for the app to function correctly.")
                        .setPositiveButton("OK", (dialogInterface, i) -> {
                            showPermissionRequests();
                        }).create();
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                // The window exists once create() has run, so the custom background can be set
                // before show().
                d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
                d.show();

            } else {
                runInstallSequence();
            }
        }
    }

    /**
     * Picks the first missing setup step and launches its screen, or opens the main screen once
     * all are present. Each launched screen comes back through onActivityResult, which records its
     * answer and calls this method again, so the steps repeat until a handoff. Example: a fresh
     * install has no URL, so it goes to LoginActivity with AUTH_FOR 0, then OpSelectActivity, then
     * the mode's authorisation screen.
     */
    private void checkSettingValues(){
        if(_URL_ == null){
            Intent i = new Intent(this, LoginActivity.class);
            // AUTH_FOR tells LoginActivity which login this is: 0 here, 1 for user mode, 2 for
            // staff access mode.
            i.putExtra("AUTH_FOR",0);
            startActivityForResult(i,AUTH_USE_DEVICE);
        } else {
            if(_OP_ == null){
                Intent i = new Intent(this, OpSelectActivity.class);
                startActivityForResult(i,DEVICE_OPERATION);
            } else {
                if(_AUTH_ == null){
                    // With no install_auth stored, the mode picks the authorisation screen; a mode
                    // other than these three launches nothing.
                    if(_OP_.equals("kiosk_mode")){
                        Intent i = new Intent(this, UserPassActivity.class);
                        startActivityForResult(i,USER_AUTH);
                    } else if(_OP_.equals("user_mode")){
                        // A stored op_mode_id means the user logged in earlier, so install_auth is
                        // rebuilt from it without asking again; e.g. mode user_mode and id 42 give
                        // INSTALL_AUTH_user_mode_42.
                        if(_UID_==null){
                            Intent i = new Intent(this, LoginActivity.class);
                            i.putExtra("AUTH_FOR",1);
                            startActivityForResult(i,USER_AUTH);
                        } else {
                            ContentValues cv1 = new ContentValues();
                            cv1.put("settings_key","install_auth");
                            cv1.put("settings_value","INSTALL_AUTH_"+_OP_+"_"+_UID_);
                            sql.replaceData("qrpho_app_settings",cv1);
                            runMain();
                        }
                    } else if(_OP_.equals("staff_access_mode")){
                        // Same pattern for staff access mode, ending on StaffActivityMain instead
                        // of MainActivity.
                        if(_UID_==null){
                            Intent i = new Intent(this, LoginActivity.class);
                            i.putExtra("AUTH_FOR",2);
                            startActivityForResult(i,STAFF_AUTH);
                        } else {
                            ContentValues cv1 = new ContentValues();
                            cv1.put("settings_key","install_auth");
                            cv1.put("settings_value","INSTALL_AUTH_"+_OP_+"_"+_UID_);
                            sql.replaceData("qrpho_app_settings",cv1);
                            runStaffAccessMain();
                        }
                    }
                } else {
                    // True only in the session that just did a kiosk login, so DeviceLocActivity
                    // runs once before the main screen.
                    if(REQUIRE_LOCATION){
                        Intent i = new Intent(this,DeviceLocActivity.class);
                        startActivityForResult(i,DEVICE_LOCATION);
                    } else {
                        // Every mode except staff_access_mode, including kiosk_mode, ends on
                        // MainActivity.
                        if(_OP_.equals("staff_access_mode")){
                            runStaffAccessMain();
                        } else {
                            runMain();
                        }
                    }
                }
            }
        }
    }

    /**
     * The activity's own requestPermissions exists from API 23; showPermissionRequests reaches
     * this only when SDK_INT is above M.
     */
    private void myRequestPermissions(String[] p){
        requestPermissions(p,QRPHO_PERMISSIONS);
    }

    /**
     * Builds the list of permissions not yet granted, each checked on its own, so a later call
     * returns only what is still missing; an empty array means there is nothing to ask.
     */
    private String[] getRequiredPermissions(){
        ArrayList<String> p = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if(ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if(ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // REQUEST_INSTALL_PACKAGES is checked only on API 23 and later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.REQUEST_INSTALL_PACKAGES)!=PackageManager.PERMISSION_GRANTED){
            p.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        // Background Location Permission
        boolean location_permission_granted;
        // Background location is added only when coarse or fine location is already held and the
        // device runs API 29 or later, so on a first run with neither granted it is left out of
        // that prompt and can appear in a later pass, such as the next launch.
        if(ContextCompat.checkSelfPermission(SplashScreen.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                ContextCompat.checkSelfPermission(SplashScreen.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            location_permission_granted = false;
        } else {
            location_permission_granted = true;
        }
        if(location_permission_granted){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&ContextCompat.checkSelfPermission(SplashScreen.this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED){
                p.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        // Copies the list into an array in the order the checks added them.
        String[] perms = new String[p.size()];
        for(int i = 0; i<perms.length; i++){
            perms[i] = p.get(i);
        }
        return perms;
    }

    /**
     * Final step for every mode except staff access: records the device id, publishes the URL to
     * QRphoDataSync and opens MainActivity. finish() removes the splash from the back stack, so
     * Back from the main screen does not return here.
     */
    private void runMain(){

        // null when the device_install_id row did not exist at startup; only then is the id
        // written below.
        String db_iid = settings.get("device_install_id");

        // The value handed to DeviceInfoSyncWorker comes from getDeviceInstallId, which returns
        // the Android ID.
        String dev_iid = getDeviceInstallId(db_iid);

        DeviceInfoSyncWorker._DEV_IID_ = dev_iid;
        Log.e("DeviceInfo1:",dev_iid);
        if(db_iid == null){
            ContentValues cv1 = new ContentValues();
            cv1.put("settings_key","device_install_id");
            cv1.put("settings_value",dev_iid);
            sql.replaceData("qrpho_app_settings",cv1);
        }

        QRphoDataSync.SERVER_URL = _URL_;
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Same steps as runMain but opens StaffActivityMain; a change to the device-id or URL handling
     * must be made in both methods.
     */
    private void runStaffAccessMain(){
        String db_iid = settings.get("device_install_id");

        String dev_iid = getDeviceInstallId(db_iid);

        DeviceInfoSyncWorker._DEV_IID_ = dev_iid;
        Log.e("DeviceInfo1:",dev_iid);
        if(db_iid == null){
            ContentValues cv1 = new ContentValues();
            cv1.put("settings_key","device_install_id");
            cv1.put("settings_value",dev_iid);
            sql.replaceData("qrpho_app_settings",cv1);
        }

        QRphoDataSync.SERVER_URL = _URL_;
        Intent i = new Intent(this, StaffActivityMain.class);
        startActivity(i);
        finish();
    }

    // The device install id is the Android ID
    private String getDeviceInstallId(String iid){
        // From API 26 the Android ID differs per app signing key and user, and a factory reset
        // changes it.
        return Settings.Secure.getString(SplashScreen.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Each branch matches a request code with RESULT_OK, stores the returned extras as settings
     * rows and updates the matching field. checkSettingValues runs at the end whatever the result,
     * so after a cancel the same screen is launched again because its field is still missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTH_USE_DEVICE && resultCode == RESULT_OK) {
            if (data != null) {
                // The URL extra is upgraded to https the same way as at startup, then handed to
                // QRphoDataSync and written as the SERVER_URL row.
                _URL_ = data.getExtras().getString("URL");
                if (_URL_.contains("http://")) {
                    _URL_ = _URL_.replace("http://", "https://");
                    ContentValues cv1 = new ContentValues();
                    cv1.put("settings_key", "SERVER_URL");
                    cv1.put("settings_value", _URL_);
                    sql.replaceData("qrpho_app_settings", cv1);
                }
                QRphoDataSync.SERVER_URL = _URL_;
                ContentValues cv1 = new ContentValues();
                cv1.put("settings_key","SERVER_URL");
                cv1.put("settings_value",_URL_);
                sql.replaceData("qrpho_app_settings",cv1);
                Log.e("SplashScreen","Setting SERVER URL to: "+_URL_);
            }
        } else if (requestCode == DEVICE_OPERATION && resultCode == RESULT_OK) {
            if (data != null) {
                // The returned mode decides the authorisation branch on the next pass; _AUTH_ is
                // still null at this point, so that branch comes next.
                _OP_ = data.getExtras().getString("mode");
                ContentValues cv1 = new ContentValues();
                cv1.put("settings_key","operational_mode");
                cv1.put("settings_value",_OP_);
                sql.replaceData("qrpho_app_settings",cv1);
                // Reset the server timezone to the default
                ContentValues cv2 = new ContentValues();
                // Every mode choice overwrites server_set_timezone with this fixed zone id,
                // whatever was stored before.
                cv2.put("settings_key","server_set_timezone");
                cv2.put("settings_value","Asia/Manila");
                sql.replaceData("qrpho_app_settings",cv2);
            }
        } else if(requestCode == USER_AUTH && resultCode == RESULT_OK){
            if(data!=null){
                Bundle b = data.getExtras();
                // The returned id becomes _AUTH_, so the next checkSettingValues pass skips
                // authorisation and goes to the location or main step.
                _AUTH_ = b.getString("id");
                ContentValues cv1 = new ContentValues();
                cv1.put("settings_key","install_auth");
                cv1.put("settings_value","INSTALL_AUTH_"+_OP_+"_"+_AUTH_);
                sql.replaceData("qrpho_app_settings",cv1);
                // Kiosk mode forces NORMAL scanning both in memory and in the settings row, so a
                // restart keeps it, and makes the device location the next step.
                if(_OP_.equals("kiosk_mode")){
                    REQUIRE_LOCATION = true;
                    QRphoApplication.SCAN_METHOD = QRphoApplication.QRSCANNING.NORMAL;
                    ContentValues csm = new ContentValues();
                    csm.put("settings_key","scan_method");
                    csm.put("settings_value","NORMAL");
                    sql.replaceData("qrpho_app_settings",csm);
                } if(_OP_.equals("user_mode")){
                    ContentValues cv_1 = new ContentValues();
                    cv_1.put("settings_key","operational_mode");
                    cv_1.put("settings_value","user_mode");
                    ContentValues cv_2 = new ContentValues();
                    cv_2.put("settings_key","op_mode_id");
                    cv_2.put("settings_value",b.getString("id"));
                    ContentValues cv_3 = new ContentValues();
                    cv_3.put("settings_key","op_mode_name");
                    cv_3.put("settings_value",b.getString("name"));
                    ContentValues cv_4 = new ContentValues();
                    cv_4.put("settings_key","wp_username");
                    cv_4.put("settings_value",b.getString("wp_username"));
                    ContentValues cv_5 = new ContentValues();
                    cv_5.put("settings_key","wp_userpass");
                    cv_5.put("settings_value", b.getString("wp_userpass"));
                    ContentValues cv_7 = new ContentValues();
                    cv_7.put("settings_key","qr_user_role");
                    cv_7.put("settings_value",b.getString("qr_user_role"));
                    ContentValues cv_8 = new ContentValues();
                    cv_8.put("settings_key","qr_user_branch");
                    cv_8.put("settings_value",b.getString("qr_user_branch"));
                    ContentValues cv_11 = new ContentValues();
                    cv_11.put("settings_key","qr_entry_id");
                    cv_11.put("settings_value",b.getString("qr_entry_id"));
                    ContentValues cv_12 = new ContentValues();
                    cv_12.put("settings_key","qr_org_name");
                    cv_12.put("settings_value",b.getString("qr_org_name"));
                    ContentValues cv_13 = new ContentValues();
                    cv_13.put("settings_key","qr_profpic_url");
                    cv_13.put("settings_value",b.getString("qr_profpic_url"));
                    ContentValues cv_14 = new ContentValues();
                    cv_14.put("settings_key","wp_userid");
                    cv_14.put("settings_value",b.getString("wp_userid"));
                    ContentValues cv_15 = new ContentValues();
                    cv_15.put("settings_key","qr_photo_url");
                    cv_15.put("settings_value",b.getString("qr_photo_url"));
                    ContentValues cv_16 = new ContentValues();
                    cv_16.put("settings_key","qr_photo_url_login");
                    cv_16.put("settings_value",b.getString("qr_photo_url_login"));
                    ContentValues cv_17 = new ContentValues();
                    cv_17.put("settings_key","qr_photo_url_logout");
                    cv_17.put("settings_value",b.getString("qr_photo_url_logout"));
                    ContentValues cv_18 = new ContentValues();
                    cv_18.put("settings_key","allowed_access");
                    cv_18.put("settings_value",b.getString("allowed_access"));

                    sql.replaceData("qrpho_app_settings",cv_1);
                    sql.replaceData("qrpho_app_settings",cv_2);
                    sql.replaceData("qrpho_app_settings",cv_3);
                    sql.replaceData("qrpho_app_settings",cv_4);
                    sql.replaceData("qrpho_app_settings",cv_5);
                    sql.replaceData("qrpho_app_settings",cv_7);
                    sql.replaceData("qrpho_app_settings",cv_8);
                    sql.replaceData("qrpho_app_settings",cv_11);
                    sql.replaceData("qrpho_app_settings",cv_12);
                    sql.replaceData("qrpho_app_settings",cv_13);
                    sql.replaceData("qrpho_app_settings",cv_14);
                    sql.replaceData("qrpho_app_settings",cv_15);
                    sql.replaceData("qrpho_app_settings",cv_16);
                    sql.replaceData("qrpho_app_settings",cv_17);
                    sql.replaceData("qrpho_app_settings",cv_18);

                    // Creates a location row named after the user. Example: the name First Last
                    // gives location_name First's Phone and location_name_full First Last's Phone;
                    // a name with no space is used whole.
                    String nm = b.getString("name");
                    String loc_full = nm+"'s Phone";
                    String loc_name = nm.split(" ")[0]+"'s Phone";
                    // moveToNext puts the cursor on the single COUNT row, so the code is LCNM plus
                    // the number of location rows before the insert; with 3 rows it becomes LCNM3.
                    String query = "SELECT COUNT(*) FROM qrpho_location";
                    Cursor csr2 = sql.getReadableDatabase().rawQuery(query,new String[]{});
                    csr2.moveToNext();

                    ContentValues lcv1 = new ContentValues(); // for settings
                    ContentValues lcv = new ContentValues(); //for locations
                    lcv.put("location_name",loc_name);
                    lcv.put("location_name_full",loc_full);
                    lcv.put("loc_type","office");
                    lcv.put("location_code","LCNM"+csr2.getInt(0));
                    sql.insertData("qrpho_location",lcv);
                    // The id reported by getLast_row_id right after the insert is stored as
                    // app_location, linking the device to the new row.
                    int loc = (int) sql.getLast_row_id();
                    lcv1.put("settings_key","app_location");
                    lcv1.put("settings_value",""+loc);
                    sql.replaceData("qrpho_app_settings",lcv1);

                    // The user is also written to qrpho_employee with allow_user_mode and e_stat
                    // set to 1 and a yyyy-MM-dd HH:mm:ss stamp in the device's default time zone.
                    ContentValues cvu = new ContentValues();
                    cvu.put("e_id",b.getString("qr_entry_id"));
                    cvu.put("staff_id",b.getString("id"));
                    cvu.put("staff_name",b.getString("name"));
                    cvu.put("staff_role",b.getString("qr_user_role"));
                    cvu.put("insert_update_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    cvu.put("allow_user_mode","1");
                    cvu.put("e_stat","1");

                    sql.replaceData("qrpho_employee",cvu);

                }
            }
        } else if(requestCode == STAFF_AUTH && resultCode == RESULT_OK){
            if(data!=null){
                Bundle b = data.getExtras();
                _AUTH_ = b.getString("id");
                ContentValues cv1 = new ContentValues();
                cv1.put("settings_key","install_auth");
                cv1.put("settings_value","INSTALL_AUTH_"+_OP_+"_"+_AUTH_);
                sql.replaceData("qrpho_app_settings",cv1);
                // Staff access mode stores a similar profile and the same phone-named location,
                // but writes no qrpho_employee row and leaves the scan method unchanged.
                if(_OP_.equals("staff_access_mode")){
                    ContentValues cv_1 = new ContentValues();
                    cv_1.put("settings_key","operational_mode");
                    cv_1.put("settings_value","staff_access_mode");
                    ContentValues cv_2 = new ContentValues();
                    cv_2.put("settings_key","op_mode_id");
                    cv_2.put("settings_value",b.getString("id"));
                    ContentValues cv_3 = new ContentValues();
                    cv_3.put("settings_key","op_mode_name");
                    cv_3.put("settings_value",b.getString("name"));

                    ContentValues cv_4 = new ContentValues();
                    cv_4.put("settings_key","qr_profpic_url");
                    cv_4.put("settings_value",b.getString("qr_profpic_url"));
                    ContentValues cv_5 = new ContentValues();
                    cv_5.put("settings_key","wp_userid");
                    cv_5.put("settings_value",b.getString("wp_userid"));
                    ContentValues cv_6 = new ContentValues();
                    cv_6.put("settings_key","qr_entry_id");
                    cv_6.put("settings_value",b.getString("qr_entry_id"));
                    ContentValues cv_7 = new ContentValues();
                    cv_7.put("settings_key","qr_user_role");
                    cv_7.put("settings_value",b.getString("qr_user_role"));
                    ContentValues cv_8 = new ContentValues();
                    cv_8.put("settings_key","qr_user_branch");
                    cv_8.put("settings_value",b.getString("qr_user_branch"));
                    ContentValues cv_9 = new ContentValues();
                    cv_9.put("settings_key","qr_photo_url");
                    cv_9.put("settings_value",b.getString("qr_photo_url"));
                    ContentValues cv_10 = new ContentValues();
                    cv_10.put("settings_key","wp_username");
                    cv_10.put("settings_value",b.getString("wp_username"));
                    ContentValues cv_11 = new ContentValues();
                    cv_11.put("settings_key","wp_userpass");
                    cv_11.put("settings_value", b.getString("wp_userpass"));
                    ContentValues cv_12 = new ContentValues();
                    cv_12.put("settings_key","qr_org_name");
                    cv_12.put("settings_value",b.getString("qr_org_name"));
                    ContentValues cv_13 = new ContentValues();
                    cv_13.put("settings_key","qr_photo_url_login");
                    cv_13.put("settings_value",b.getString("qr_photo_url_login"));
                    ContentValues cv_14 = new ContentValues();
                    cv_14.put("settings_key","qr_photo_url_logout");
                    cv_14.put("settings_value",b.getString("qr_photo_url_logout"));
                    ContentValues cv_15 = new ContentValues();
                    cv_15.put("settings_key","allowed_access");
                    cv_15.put("settings_value",b.getString("allowed_access"));

                    sql.replaceData("qrpho_app_settings",cv_1);
                    sql.replaceData("qrpho_app_settings",cv_2);
                    sql.replaceData("qrpho_app_settings",cv_3);
                    sql.replaceData("qrpho_app_settings",cv_4);
                    sql.replaceData("qrpho_app_settings",cv_5);
                    sql.replaceData("qrpho_app_settings",cv_6);
                    sql.replaceData("qrpho_app_settings",cv_7);
                    sql.replaceData("qrpho_app_settings",cv_8);
                    sql.replaceData("qrpho_app_settings",cv_9);
                    sql.replaceData("qrpho_app_settings",cv_10);
                    sql.replaceData("qrpho_app_settings",cv_11);
                    sql.replaceData("qrpho_app_settings",cv_12);
                    sql.replaceData("qrpho_app_settings",cv_13);
                    sql.replaceData("qrpho_app_settings",cv_14);
                    sql.replaceData("qrpho_app_settings",cv_15);

                    String nm = b.getString("name");
                    String loc_full = nm+"'s Phone";
                    String loc_name = nm.split(" ")[0]+"'s Phone";
                    String query = "SELECT COUNT(*) FROM qrpho_location";
                    Cursor csr2 = sql.getReadableDatabase().rawQuery(query,new String[]{});
                    csr2.moveToNext();

                    ContentValues lcv1 = new ContentValues(); // for settings
                    ContentValues lcv = new ContentValues(); //for locations
                    lcv.put("location_name",loc_name);
                    lcv.put("location_name_full",loc_full);
                    lcv.put("loc_type","office");
                    lcv.put("location_code","LCNM"+csr2.getInt(0));
                    sql.insertData("qrpho_location",lcv);
                    int loc = (int) sql.getLast_row_id();
                    lcv1.put("settings_key","app_location");
                    lcv1.put("settings_value",""+loc);
                    sql.replaceData("qrpho_app_settings",lcv1);
                }
            }
        } else if (requestCode == DEVICE_LOCATION && resultCode == RESULT_OK) {
            if (data != null) {
                // Name returned by DeviceLocActivity; unlike the login branches, no
                // location_name_full is set for this row.
                String loc_name = data.getExtras().getString("device_location");
                String query = "SELECT COUNT(*) FROM qrpho_location";
                Cursor csr2 = sql.getReadableDatabase().rawQuery(query,new String[]{});
                csr2.moveToNext();

                ContentValues cv1 = new ContentValues(); // for settings
                ContentValues cv = new ContentValues(); //for locations
                cv.put("location_name",loc_name);
                cv.put("loc_type","office");
                // Same code rule as the login branches: LCNM plus the row count taken before the
                // insert.
                cv.put("location_code","LCNM"+csr2.getInt(0));
                sql.insertData("qrpho_location",cv);
                int loc = (int) sql.getLast_row_id();
                cv1.put("settings_key","app_location");
                cv1.put("settings_value",""+loc);
                sql.replaceData("qrpho_app_settings",cv1);
            }
            // Cleared only on RESULT_OK, so a cancelled location screen is launched again by the
            // following checkSettingValues.
            REQUIRE_LOCATION = false;
        }
        checkSettingValues();
    }

}
