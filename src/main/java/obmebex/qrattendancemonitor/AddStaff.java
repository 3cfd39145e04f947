/*
 * A form that adds an employee to qrpho_employee or, when started with IS_EDIT, edits the EmpData
 * passed as EDIT_EMP. The role spinner is filled from a cursor of existing roles, headed by a
 * fixed entry that reveals a text field for typing a new role. addEmployee(View) builds a
 * ContentValues from the fields and either inserts it or updates the row held in rowid, then
 * reports the result with CustomToast.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AddStaff extends AppCompatActivity {
    private QRphoDBHelper sql_db;
    private EditText staff_name, staff_id, new_emp_role;
    private Button add_emp_button;
    private Spinner roles_list;
    /**
     * Read from the intent, defaulting to false. It decides whether a save updates the row in
     * rowid or inserts a new one.
     */
    private boolean is_edit;
    /**
     * Taken from EmpData.getNum when editing. It stays null when adding.
     */
    private String rowid;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_employee);

        Toolbar tbar = findViewById(R.id.add_emp_toolbar);
        setSupportActionBar(tbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        staff_name = findViewById(R.id.emp_name);
        staff_id = findViewById(R.id.emp_id);
        add_emp_button = findViewById(R.id.add_emp_button);
        roles_list = findViewById(R.id.roles_list);
        new_emp_role = findViewById(R.id.new_emp_role);

        is_edit = getIntent().getBooleanExtra("IS_EDIT", false);

        try{
            sql_db = QRphoDBHelper.getInstance(this);
            SQLiteDatabase db = sql_db.getReadableDatabase();
            // The column is named _id because CursorAdapter needs an _id column. The fixed '0 -
            // NEW' entry is expected at position 0, which the listener and addEmployee treat as
            // "type a new role". UNION ALL keeps it first; DISTINCT drops duplicate roles.
            Cursor c = db.rawQuery("SELECT '0 - NEW' AS _id UNION ALL " +
                    "SELECT DISTINCT(staff_role) AS _id FROM qrpho_employee", new String[]{});

            CursorAdapter adapter = new CursorAdapter(this, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return getLayoutInflater().inflate(R.layout.roles_dropdown_item, parent, false);
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    TextView t = view.findViewById(R.id.role_item);
                    // Column 0 is the _id alias, so the fixed entry and each role are both shown
                    // by their text.
                    t.setText(cursor.getString(0));
                }
            };

            roles_list.setAdapter(adapter);
            roles_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the fixed entry, so the typed-role field is visible only for
                    // it. INVISIBLE keeps the field's space in the layout.
                    if(position>0){
                        new_emp_role.setVisibility(View.INVISIBLE);
                    }else{
                        new_emp_role.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }catch (Exception exc){
            // If the query fails, the spinner gets no adapter. In edit mode, getCursor below then
            // throws and the second catch shows that error too.
            CustomToast.notifyApp(this).showMessage(exc.toString(), Toast.LENGTH_LONG);
        }

        if(is_edit) {
            try {
                // If EDIT_EMP is missing, data is null, and the NullPointerException is shown as a
                // toast.
                EmpData data = getIntent().getParcelableExtra("EDIT_EMP");
                staff_name.setText(data.getName());
                staff_id.setText(data.getId());
                add_emp_button.setText("Save");
                rowid = data.getNum();

                CursorAdapter adapter = (CursorAdapter) roles_list.getAdapter();
                Cursor csr = adapter.getCursor();
                // Scans the roles for the employee's role, ignoring case. For example, a stored
                // "Teacher" selects the spinner row "teacher". If nothing matches, the selection
                // stays at position 0.
                for (int x = 0; x < csr.getCount(); x++) {
                    csr.moveToPosition(x);
                    if (data.getRole().toLowerCase().equals(csr.getString(0).toLowerCase())) {
                        roles_list.setSelection(x);
                        break;
                    }
                }
            } catch (Exception exc) {
                CustomToast.notifyApp(this).showMessage(exc.toString(), Toast.LENGTH_LONG);
            }
        }
    }

    public void addEmployee(View view){
        try {
            ContentValues cvs = new ContentValues();
            cvs.put("staff_name", staff_name.getText().toString());
            cvs.put("staff_id", staff_id.getText().toString());
            // Every insert or update is stamped with the current time from TimeKeeper, formatted
            // by MainActivity.DATETIME_FORMAT.
            cvs.put("insert_update_time", MainActivity.DATETIME_FORMAT.format(TimeKeeper.getTime()));
            // The spinner returns -1 when nothing is selected. In that case, as for the fixed
            // entry at 0, the role comes from the typed field and may be an empty string.
            if(roles_list.getSelectedItemPosition()>0) {
                // the selected item of a CursorAdapter is the cursor moved to that row
                cvs.put("staff_role", ((Cursor) roles_list.getSelectedItem()).getString(0));
            }else{
                cvs.put("staff_role", new_emp_role.getText().toString());
            }

            // Fields are cleared only after a successful insert, so an edit keeps showing the
            // saved values. A failed save shows no toast.
            if(is_edit && editEmployee(cvs)){
                CustomToast.notifyApp(this).showMessage("Employee Updated", Toast.LENGTH_SHORT);
            }else if(!is_edit && addEmployee(cvs)) {
                clearFields();
                CustomToast.notifyApp(this).showMessage("Employee Added", Toast.LENGTH_SHORT);
            }
        }catch (Exception exc){
            CustomToast.notifyApp(this).showMessage(exc.toString(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Overloads the public addEmployee(View). Passing ContentValues picks this one, which only
     * inserts.
     */
    private boolean addEmployee(ContentValues data){
        return sql_db.insertData("qrpho_employee", data);
    }

    private boolean editEmployee(ContentValues data){
        // Updates the row whose id was stored in rowid when the edit began.
        return sql_db.updateData("qrpho_employee", data, rowid);
    }

    private void clearFields(){
        staff_name.setText("");
        staff_id.setText("");
    }
}
