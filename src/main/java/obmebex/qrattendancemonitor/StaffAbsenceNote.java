/*
 * Lets the user add or edit an absence note, with its date range, for one staff member passed in
 * as EMP_DATA. If that staff member already has a note, its fields are loaded and its id kept, so
 * saving updates that row. Otherwise the first save inserts a row and keeps the new id, so later
 * saves update it. Saving is refused until all three fields are non-empty.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;

public class StaffAbsenceNote extends AppCompatActivity {
    private TextView staff_id;
    private TextView staff_name;
    private EditText absence_note;
    private EditText from_date;
    private EditText to_date;
    private Button save_remarks;
    /**
     * Id of the note being edited, or null until a note exists for this staff member.
     */
    private String remarks_id;
    private QRphoDBHelper db;
    private SimpleDateFormat format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_absence_note);

        Toolbar myToolbar = findViewById(R.id.staff_absence_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        format = MainActivity.DATE_FORMAT;

        //&retrieve DB
        db = QRphoDBHelper.getInstance(this);

        // The staff record must be passed in the intent; the following lines read from it.
        EmpData ocd_emp_data = getIntent().getParcelableExtra("EMP_DATA");
        AbsenceNote current_absence_note = ocd_emp_data.getAbsenceNote();

        staff_id = findViewById(R.id.rem_staff_id);
        staff_id.setText(ocd_emp_data.getId());

        staff_name = findViewById(R.id.rem_staff_name);
        staff_name.setText(ocd_emp_data.getName());

        absence_note = findViewById(R.id.emp_remarks);
        from_date = findViewById(R.id.emp_excuse_from);
        to_date = findViewById(R.id.emp_excuse_to);

        // A null note means the next save inserts a new row.
        if (current_absence_note != null) {
            remarks_id = current_absence_note.getNote_id();
            absence_note.setText(current_absence_note.getAbsence_note());
            from_date.setText(current_absence_note.getFrom_date());
            to_date.setText(current_absence_note.getTo_date());
        }
        else { remarks_id = null; }

        save_remarks = findViewById(R.id.save_remarks);
        save_remarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A warning is shown and nothing is saved while any field is empty.
                if (!isAbsenceNoteComplete()) {
                    CustomToast.notifyApp(StaffAbsenceNote.this).showMessage("Fill Up all Details!", Toast.LENGTH_LONG);
                }
                else {//&add to emp_excuse
                    ContentValues cv0 = new ContentValues();
                    cv0.put("the_excuse", absence_note.getText().toString());
                    cv0.put("from_date", from_date.getText().toString());
                    cv0.put("to_date", to_date.getText().toString());
                    cv0.put("staff_id", staff_id.getText().toString());
                    // Timestamp of this change, taken from TimeKeeper's clock.
                    cv0.put("insert_update_time", MainActivity.DATETIME_FORMAT.format(TimeKeeper.getTime()));

                    //&check if only update
                    if (remarks_id != null) {
                        //&handle update here
                        if (db.updateData("qrpho_emp_excuse", cv0, remarks_id)) {
                            CustomToast.notifyApp(StaffAbsenceNote.this).showMessage("Absence Note Updated!", Toast.LENGTH_SHORT);
                        }
                    }
                    else if (db.insertData("qrpho_emp_excuse", cv0)) {
                        // the new row is the note a further save updates
                        remarks_id = String.valueOf(db.getLast_row_id());
                        CustomToast.notifyApp(StaffAbsenceNote.this).showMessage("Absence Note Added!", Toast.LENGTH_SHORT);
                    }
                }
            }

        });
    }

    /**
     * Checks only that the note and both dates are non-empty; the date text is not parsed or
     * compared.
     */
    private boolean isAbsenceNoteComplete() {
        boolean note_empty = TextUtils.isEmpty(absence_note.getText().toString());
        boolean fr_date_empty = TextUtils.isEmpty(from_date.getText().toString());
        boolean to_date_empty = TextUtils.isEmpty(to_date.getText().toString());

        return !note_empty && !fr_date_empty && !to_date_empty;
    }
}
