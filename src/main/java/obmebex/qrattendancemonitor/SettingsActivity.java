/*
 * Lets the user pick this device's office location by name or an event location from a suggestion
 * list, and choose a backup folder through the system folder picker. onCreate wires the views and
 * the event list, then getSettings fills them from the settings table and the current location.
 * openLocation starts the picker, and onActivityResult stores the chosen tree URI and its readable
 * folder name. saveSettings resolves a location id, writes three settings rows, and sends the new
 * location to MainActivity's handler before closing. The field event_selection_id is shared by the
 * suggestion list, getSettings and saveSettings.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

public class SettingsActivity extends AppCompatActivity {
    private QRphoDBHelper db;
    private ListView list_view;
    private EditText server_url;
    private EditText auto_backup_location;
    private EditText auto_backup_location_uf;
    private EditText location_name;
    private AutoCompleteTextView actv;
    /**
     * Row id of the chosen event location, or -1 when no event has been picked.
     */
    private long event_selection_id;
    private SimpleCursorAdapter adapter;
    /**
     * Used both as the request code sent by openLocation and as the code matched in
     * onActivityResult, so the two always agree; it keeps its default value 0 here.
     */
    private int SET_BACKUP_LOCATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout3);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //&retrieve DB
        db = QRphoDBHelper.getInstance(this);
        // -1 marks "no event chosen"; saveSettings only uses this id when it is above -1.
        event_selection_id = -1;

        try {
            list_view = findViewById(R.id.dev_loc_list);
            list_view.setAdapter(
                new MyListAdapter(this)
            );

            server_url = findViewById(R.id.server_url);
            // The server address is shown for reference only and cannot be edited here.
            server_url.setEnabled(false);

            location_name = findViewById(R.id.device_location);
            // Losing focus locks the name field again, so it is editable only between an allowEdit
            // call and the next focus change.
            location_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        location_name.setEnabled(false);
                    }
                }
            });

            // Maps each row's location_name and loc_info columns to the two text views of an item;
            // the cursor starts null and is supplied below.
            adapter = new SimpleCursorAdapter(
                this,
                R.layout.loclist_events_view,
                null,
                new String[] {"location_name", "loc_info"},
                new int[] { R.id.location_name, R.id.location_info },
                Integer.MIN_VALUE
            );
            // location_id is aliased to _id because cursor adapters need a column of that name;
            // that value becomes the id passed to the item click listener. venue is aliased to
            // loc_info for the second text view.
            String event_locs_sql = "SELECT location_id _id, location_name, loc_type, location_code, venue loc_info, location_id FROM qrpho_location WHERE loc_type='event'";
            Cursor event_locs_query = db.getReadableDatabase().rawQuery(event_locs_sql, new String[]{});

            // Column 1 is location_name, so picking a suggestion puts the event's name into the
            // text box.
            adapter.setCursorToStringConverter(cursor -> cursor.getString(1));
            adapter.changeCursor(event_locs_query);
            adapter.notifyDataSetChanged();

            actv = findViewById(R.id.autoCompleteTextView);
            // Suggestions appear after a single typed character.
            actv.setThreshold(1);
            actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // id comes from the _id column, so it is the event's location_id.
                    event_selection_id = id;
                }
            });

            actv.setAdapter(adapter);

            auto_backup_location = findViewById(R.id.auto_backup_location);
            auto_backup_location_uf = findViewById(R.id.auto_backup_location_uf);

            //populate values from DB//
            getSettings();

        }
        catch (Exception exc) { ErrorLogger.writeToErrorLog(exc.toString()); }
    }

    //&listen for select location result
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for this screen's own request is handled; a cancelled picker
        // leaves both fields unchanged.
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == SET_BACKUP_LOCATION && resultCode == RESULT_OK) {
            Uri doc_uri = resultData.getData();

            // The grant is kept, so that backups can still write to the folder after a restart.
            getContentResolver().takePersistableUriPermission(doc_uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The full URI string is kept for writing backups; the next field holds only the name
            // shown to the user.
            auto_backup_location.setText(doc_uri.toString());
            // A tree URI's last segment has the form "volume:path". The text after ':' is the
            // readable folder shown to the user, e.g. "primary:Backups" shows "Backups", and a
            // volume's root ("primary:") shows "".
            auto_backup_location_uf.setText(doc_uri.getLastPathSegment().split(":", -1)[1]);
        }
    }

    //&folder select to set auto-backup location
    public void openLocation(View view) {
        // The current URI text is encoded before being offered as the picker's starting folder.
        String d_uri = Uri.encode(auto_backup_location.getText().toString());

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // With no saved folder, the picker opens at its default place.
        if (auto_backup_location.getText().length() > 0) {
          i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, d_uri);
        }
        startActivityForResult(i, SET_BACKUP_LOCATION);
    }

    //&allow name edit
    public void allowEdit(View v) {
        location_name.setEnabled(true);
    }

    //&get app settings
    private void getSettings() {
        // Key/value map of the app settings table; the two backup keys fill the folder fields.
        HashMap<String, String> settings = db.loadAppSettings();
        String s = settings.get("sync_interval");
        // Id of the location currently in use.
        int sl = MainActivity.SELECTED_LOCATION;

        server_url.setText(QRphoDataSync.SERVER_URL);
        auto_backup_location.setText(settings.get("auto_backup_location"));
        auto_backup_location_uf.setText(settings.get("auto_backup_location_uf"));

        //&location name
        String location_name_sql = "SELECT location_name, location_id, loc_type FROM qrpho_location WHERE location_id=?";
        Cursor location_name_query = db.getReadableDatabase().rawQuery(location_name_sql, new String[]{sl+""});
        // Ids of 0 or below leave both location fields empty.
        if (sl > 0) {
            while (location_name_query.moveToNext()) {
                String set_loc_name = location_name_query.getString(0).trim();
                String loc_type = location_name_query.getString(2);

                // An event location turns the switch on and sets event_selection_id, so saving
                // without changes keeps the same event. Any other type fills the editable name
                // field instead.
                if (loc_type.equals("event")) {
                    Switch use_event = findViewById(R.id.use_for_events);
                    use_event.setChecked(true);
                    actv.setText(set_loc_name);
                    event_selection_id = sl;
                }
                else {
                    location_name.setText(set_loc_name);
                }
            }
        }
    }

    //#save app settings
    public void saveSettings (View view) {
        // Stays 0 when the name is blank and no event is chosen.
        int loc = 0;
        String loc_name = location_name.getText().toString().trim();
        ContentValues cv0 = new ContentValues();
        ContentValues cv1 = new ContentValues();
        ContentValues cv2 = new ContentValues();

        //&reuse location if location_name already exists
        String query = "SELECT location_id FROM qrpho_location WHERE location_name=?";
        // Matches on the trimmed name exactly, so a name already in the table reuses its row
        // instead of adding a duplicate.
        Cursor csr = db.getReadableDatabase().rawQuery(query, new String[]{loc_name});
        if (csr.moveToNext()) {
            loc = csr.getInt(0);
            Log.e("DB", "update loc");
        }
        else if (loc_name != null && !loc_name.isEmpty()) {
            Log.e("DB", "insert loc");
            //&new location
            query = "SELECT COUNT(*) FROM qrpho_location";
            csr = db.getReadableDatabase().rawQuery(query, new String[]{});
            csr.moveToNext();

            ContentValues cv = new ContentValues();
            cv.put("location_name", loc_name);
            cv.put("loc_type", "office");
            cv.put("location_code", "LCNM" + (csr.getInt(0) + 1));

            db.insertData("qrpho_location", cv);
            // Id of the row just inserted, used as the app location.
            loc = (int) db.getLast_row_id();
        }

        Switch s = findViewById(R.id.use_for_events);
        boolean use_event = s.isChecked();
        // With the switch on and an event picked, the event replaces any office location found or
        // created above.
        if (use_event && event_selection_id > -1) { loc = (int)event_selection_id; };

        cv0.put("settings_key", "app_location");
        cv0.put("settings_value", loc+"");
        // Each setting is one row keyed by settings_key, so replacing it overwrites the previous
        // value.
        db.replaceData("qrpho_app_settings", cv0);

        cv1.put("settings_key", "auto_backup_location");
        cv1.put("settings_value", auto_backup_location.getText().toString());
        db.replaceData("qrpho_app_settings", cv1);

        cv2.put("settings_key", "auto_backup_location_uf");
        cv2.put("settings_value", auto_backup_location_uf.getText().toString());
        db.replaceData("qrpho_app_settings", cv2);

        //&set global location
        Message m = Message.obtain();
        // MainActivity applies the new location from arg1.
        m.what = MainActivity.EVT_LOCATION_CHANGE;
        m.arg1 = loc;
        MainActivity.handler.sendMessage(m);

        //&_toast to notify
        CustomToast.notifyApp(SettingsActivity.this).showMessage("App Settings Saved", Toast.LENGTH_SHORT);

        //&finished
        finish();
    }
}
