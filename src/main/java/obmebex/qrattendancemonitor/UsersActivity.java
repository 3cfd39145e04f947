/*
 * Shows the users stored in the local database, together with a spinner of locations, a search box
 * and two buttons. onStart loads both lists. A submitted search swaps the user list for a filtered
 * query. The add button opens AddUserActivity for the selected location. The download button
 * enqueues DownloadParticipantsWorker and re-runs the user list's query once that work finishes.
 * The add button's cursor indexes depend on the column order of the location query in onStart.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class UsersActivity extends FragmentActivity{

    private FloatingActionButton fab;
    private FloatingActionButton fab_download_participants;
    private SearchView search_key;
    private Spinner usr_reg;
    private SimpleCursorAdapter spin_adapter;
    private ListView usr_list_vw;
    private SimpleCursorAdapter list_adapter;
    private QRphoDBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        db = QRphoDBHelper.getInstance(this);
        spin_adapter = new SimpleCursorAdapter(
                this,
                R.layout.loclist_spinner_view,
                null,
                new String[]{"location_name"},
                new int[]{R.id.location_name},
                Integer.MIN_VALUE
        );
        // usr_id is selected as _id because CursorAdapter requires an _id column, so the row_no
        // view shows the user id.
        list_adapter = new SimpleCursorAdapter(
                this,
                R.layout.userlist_adapter_view,
                null,
                new String[]{"_id","name","address","id_no"},
                new int[]{R.id.row_no,R.id.usr_name,R.id.usr_addr,R.id.id_no},
                Integer.MIN_VALUE
        );
        usr_reg = findViewById(R.id.usr_reg);
        usr_reg.setAdapter(spin_adapter);
        search_key = findViewById(R.id.search_key);
        search_key.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // A search for " 12 " becomes %12%, which matches any row whose name, id_no or
                // address contains 12.
                String pattern = "%"+query.trim()+"%";
                // The name joins the first and last names with one space, or puts the middle name
                // between them when it is non-empty: Ana, null, Cruz gives "Ana Cruz", and Ana, B,
                // Cruz gives "Ana B Cruz". GROUP BY keeps one row per usr_id, and HAVING can then
                // test the computed name alias.
                Cursor csr = db.getReadableDatabase().rawQuery("SELECT usr_id _id, usr_id, firstname || CASE ifnull(length(middlename),0) WHEN 0 THEN ' ' ELSE ' ' || middlename || ' ' END || lastname AS name, id_no, address FROM qrpho_msc_user GROUP BY usr_id HAVING name LIKE ? OR id_no LIKE ? OR address LIKE ?", new String[]{pattern,pattern,pattern});
                // changeCursor closes the previous cursor.
                list_adapter.changeCursor(csr);
                list_adapter.notifyDataSetChanged();
                search_key.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        usr_list_vw = findViewById(R.id.usr_list_vw);
        usr_list_vw.setAdapter(list_adapter);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Cursor selected_item = (Cursor) usr_reg.getSelectedItem();
                // with no location there is none to register the user at
                if (selected_item == null) return;

                // Indexes 1 to 3 are location_name, loc_type and location_id, in the column order
                // of the onStart query.
                String name = selected_item.getString(1);
                String type = selected_item.getString(2);
                int loc_id = selected_item.getInt(3);

                Intent i = new Intent(UsersActivity.this,AddUserActivity.class);
                i.putExtra("loc-name",name);
                i.putExtra("loc-type",type);
                i.putExtra("loc-id",loc_id);
                startActivity(i);
            }
        });
        fab_download_participants = findViewById(R.id.fab_download_participants);
        fab_download_participants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OneTimeWorkRequest download_request = new OneTimeWorkRequest.Builder(DownloadParticipantsWorker.class).build();
                WorkManager.getInstance().enqueue(download_request);
                // Once the download worker has finished, the list's query runs again, which
                // notifies the adapter.
                WorkManager.getInstance().getWorkInfoByIdLiveData(download_request.getId()).observe(UsersActivity.this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo info) {
                        // The observer fires on every state change. Only a finished state, whether
                        // succeeded, failed or cancelled, refreshes the list.
                        if (info != null && info.getState().isFinished()) {
                            list_adapter.getCursor().requery();
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from AddUserActivity, so new users appear and
        // any search filter is replaced by the full list.
        spin_adapter.changeCursor(db.getReadableDatabase().rawQuery("SELECT rowid _id, location_name, loc_type, location_id FROM qrpho_location",new String[]{}));
        spin_adapter.notifyDataSetChanged();

        list_adapter.changeCursor(db.getReadableDatabase().rawQuery("SELECT usr_id _id, usr_id, firstname || CASE ifnull(length(middlename),0) WHEN 0 THEN ' ' ELSE ' ' || middlename || ' ' END || lastname AS name, id_no, address FROM qrpho_msc_user",new String[]{}));
        list_adapter.notifyDataSetChanged();

    }

}
