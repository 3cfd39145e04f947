/*
 * Registers a person at a location given by the loc-type, loc-name and loc-id extras. onCreate
 * shows event fields (birthdate, gender, position, email) when loc-type is "event" and visit
 * fields (ID type, person to visit, purpose) otherwise, and checks the matching radio button.
 * qrphoAddUser inserts the person into qrpho_msc_user, then uses the helper's last row id to
 * insert a row linking them to the location in qrpho_msc_user_reg_locations. The screen finishes
 * only when both inserts succeed, and errors go to MainActivity.handler.
 */
package obmebex.qrattendancemonitor;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

public class AddUserActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by all instances; each onCreate sets it again from getInstance.
     */
    private static QRphoDBHelper db;
    /**
     * Only the fields for the current loc_type are bound, and the rest stay null. qrphoAddUser
     * therefore reads each group only under the same loc_type check.
     */
    private EditText id_type, to_visit, purpose, fname, mname, lname, birthdate, position,
            address, id_no, phone_no, comp_org, email, notes;
    private TextView usr_reg;
    private String loc_name, loc_type;
    private Spinner gender;
    private RadioButton guest, participant;
    private int loc_id;
    private boolean existing_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        db = QRphoDBHelper.getInstance(this);

        // The screen must be started with these extras: getExtras() is null without them, and
        // equals is called on loc-type. A missing loc-id reads as 0.
        loc_type = getIntent().getExtras().getString("loc-type");
        loc_name = getIntent().getExtras().getString("loc-name");
        loc_id = getIntent().getExtras().getInt("loc-id");

        usr_reg = findViewById(R.id.usr_reg_at);
        usr_reg.setText(loc_name);
        guest = findViewById(R.id.tp_guest);
        participant = findViewById(R.id.tp_participant);

        fname = findViewById(R.id.usr_fname);
        fname.setFocusableInTouchMode(true);
        fname.requestFocus();
        mname = findViewById(R.id.usr_mname);
        lname = findViewById(R.id.usr_lname);
        id_no = findViewById(R.id.usr_id);
        phone_no = findViewById(R.id.usr_phone);
        address = findViewById(R .id.usr_addr);
        comp_org = findViewById(R.id.usr_cmp);
        notes = findViewById(R.id.usr_notes);

        if (loc_type.equals("event")) {
            birthdate = findViewById(R.id.usr_birthdate);
            birthdate.setVisibility(View.VISIBLE);
            birthdate.setFocusableInTouchMode(true);
            birthdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dom) {
                            // "00" pads to two digits, and the picker's month is 0-based, hence
                            // the +1. Picking 5 March 1990 passes month 2 and writes "1990-03-05".
                            DecimalFormat format = new DecimalFormat("00");
                            birthdate.setText(year + "-" + format.format(month + 1) + "-" + format.format(dom));
                        }
                    };
                    // The picker opens on a fixed starting date rather than on the field's current
                    // text.
                    new DatePickerDialog(AddUserActivity.this, dateSetListener, 2018, 12, 3).show();
                }
            });
            findViewById(R.id.usr_bd_label).setVisibility(View.VISIBLE);

            gender = findViewById(R.id.usr_gender);
            gender.setVisibility(View.VISIBLE);
            // Options come from R.array.gender_array, and the selected item's text is stored.
            gender.setAdapter(ArrayAdapter.createFromResource(this, R.array.gender_array, R.layout.support_simple_spinner_dropdown_item));
            findViewById(R.id.usr_gender_lbl).setVisibility(View.VISIBLE);

            position = findViewById(R.id.usr_pos);
            position.setVisibility(View.VISIBLE);
            findViewById(R.id.usr_post_lbl).setVisibility(View.VISIBLE);

            email = findViewById(R.id.usr_email);
            email.setVisibility(View.VISIBLE);
            findViewById(R.id.usr_email_lbl).setVisibility(View.VISIBLE);

            participant.setChecked(true);
        } else {
            id_type = findViewById(R.id.usr_id_tp);
            id_type.setVisibility(View.VISIBLE);
            findViewById(R.id.id_tp_label).setVisibility(View.VISIBLE);

            to_visit = findViewById(R.id.usr_to_visit);
            to_visit.setVisibility(View.VISIBLE);
            findViewById(R.id.usr_visit_lbl).setVisibility(View.VISIBLE);

            purpose = findViewById(R.id.usr_purpose);
            purpose.setVisibility(View.VISIBLE);
            findViewById(R.id.usr_purpose_lbl).setVisibility(View.VISIBLE);

            guest.setChecked(true);
        }
    }

    public void qrphoAddUser(View v){
        ContentValues cv = new ContentValues();
        try {
            cv.put("firstname", fname.getText().toString());
            cv.put("middlename", mname.getText().toString());
            cv.put("lastname", lname.getText().toString());
            cv.put("id_no", id_no.getText().toString());
            cv.put("phone", phone_no.getText().toString());
            cv.put("address", address.getText().toString());
            cv.put("company", comp_org.getText().toString());
            cv.put("notes", notes.getText().toString());
            // insert_update_time is stored as an empty string, here and in the link row below.
            cv.put("insert_update_time", "");

            String visit, purp;

            if(loc_type.equals("event")){
                cv.put("birthday",birthdate.getText().toString());
                // Concatenating with "" turns the selected item into text; with nothing selected
                // it would store "null".
                cv.put("gender",gender.getSelectedItem()+"");
                cv.put("position", position.getText().toString());
                cv.put("email", email.getText().toString());
                // For events, the visit target and purpose are fixed values rather than typed
                // ones.
                visit = "Event";
                purp = "Attend Event";
            }else{
                cv.put("id_type", id_type.getText().toString());
                visit = to_visit.getText().toString();
                purp = purpose.getText().toString();
            }

            if (db.insertData("qrpho_msc_user", cv)) {
                cv = new ContentValues();
                // getLast_row_id is read right after the user insert to link the new user, so this
                // insert must come second.
                cv.put("usr",db.getLast_row_id()+"");
                cv.put("loc_id",loc_id);
                cv.put("to_visit", visit);
                cv.put("purpose", purp);
                cv.put("insert_update_time", "");

                // If this insert fails, the user row stays and the screen stays open. Saving again
                // inserts another user row.
                if(db.insertData("qrpho_msc_user_reg_locations", cv)) {
                    finish();
                }
            }
        } catch (Exception exc) {
            Log.e(getLocalClassName(), exc.toString());
            Message m = Message.obtain();
            m.obj = exc.toString();
            MainActivity.handler.sendMessage(m);
        }
    }
}
