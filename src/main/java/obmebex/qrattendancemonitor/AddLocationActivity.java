/*
 * A form that saves a new event location into qrpho_location. onCreate fixes the location type to
 * "event", reveals the event section and binds its fields. qrphoAddLocation, the click handler
 * that takes the tapped View, copies the typed text into a ContentValues, inserts it and closes
 * the screen on success. Exceptions are logged and their text is sent to MainActivity.handler.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class AddLocationActivity extends AppCompatActivity {
    private static QRphoDBHelper sql_db;
    private EditText loc_code, loc_name, loc_addr, loc_notes, evt_name, evt_code, evt_addr, evt_venue, evt_notes, evt_duration, evt_organizer;
    private String loc_type;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);

        // Because loc_type is set to "event" here, the event branch always runs. Those EditTexts
        // are bound only inside that branch, and qrphoAddLocation reads them under the same check.
        loc_type = "event";
        sql_db = QRphoDBHelper.getInstance(this);

        if(loc_type.equals("event")){
            findViewById(R.id.scr_evt).setVisibility(View.VISIBLE);

            evt_code = findViewById(R.id.qp_evt_code);
            evt_name = findViewById(R.id.qp_evt_name);
            evt_addr = findViewById(R.id.qp_evt_address);
            evt_venue = findViewById(R.id.qp_evt_venue);
            evt_duration = findViewById(R.id.qp_evt_time);
            evt_organizer = findViewById(R.id.qp_evt_organizer);
            evt_notes = findViewById(R.id.qp_evt_notes);
        }
    }

    public void qrphoAddLocation(View v){
        ContentValues cv = new ContentValues();
        try{
            if(loc_type.equals("event")){
                cv.put("location_code", evt_code.getText().toString());
                cv.put("location_name", evt_name.getText().toString());
                cv.put("location_address", evt_addr.getText().toString());
                cv.put("notes", evt_notes.getText().toString());
                cv.put("venue", evt_venue.getText().toString());
                cv.put("organizer", evt_organizer.getText().toString());
                cv.put("duration", evt_duration.getText().toString());
                cv.put("loc_type","event");
            }

            // If insertData returns false, the screen stays open with the typed values still in
            // place.
            if(sql_db.insertData("qrpho_location", cv)) {
                finish();
            }
        }catch (Exception exc){
            Log.e(getLocalClassName(), exc.toString());
            // The error text travels in the message's obj field to MainActivity's handler.
            Message m = Message.obtain();
            m.obj = exc.toString();
            MainActivity.handler.sendMessage(m);
        }
    }
}
