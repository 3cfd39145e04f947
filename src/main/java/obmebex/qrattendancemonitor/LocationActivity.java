/*
 * Shows each location as an expandable group with its address and registered-user count, with the
 * users registered there as its children. onStart reloads every location and the total whenever
 * the activity becomes visible, such as after returning from AddLocationActivity. A submitted
 * search replaces the groups with matching locations only.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class LocationActivity extends FragmentActivity {
    private FloatingActionButton fab;
    private SearchView search_key;
    private ExpandableListView search_values;
    private QRphoDBHelper db;

    private SimpleCursorTreeAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        this.db = QRphoDBHelper.getInstance(this);

        // The adapter starts with no cursor, so the list stays empty until onStart supplies one.
        // The group columns location_name, location_address and cnt, and the child column name,
        // map in order to the listed views.
        this.adapter = new MyTreeAdapter(this, null, R.layout.locationlist_adapter_view, new String[]{"location_name", "location_address", "cnt"},
                new int[]{R.id.loc_name, R.id.loc_address, R.id.loc_emps}, R.layout.loc_userslist_view, new String[]{"name"}, new int[]{R.id.usr_name});

        search_values = findViewById(R.id.search_values);
        search_values.setAdapter(adapter);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loc_type;
                RadioButton event_loc_btn = findViewById(R.id.event);
                // The extra is event when the event radio button is checked, and office otherwise,
                // even when nothing is checked.
                if(event_loc_btn.isChecked()){
                    loc_type = "event";
                }else{
                    loc_type = "office";
                }
                Intent i = new Intent(LocationActivity.this, AddLocationActivity.class);
                i.putExtra("loc-type", loc_type);
                startActivity(i);
            }
        });

        search_key = findViewById(R.id.search_key);
        search_key.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The correlated subquery counts registration rows whose loc_id matches the outer
                // location_id; LIKE without wildcards compares as text, so location 7 with three
                // registrations gets cnt 3.
                String count_query = "(SELECT COUNT(usr) FROM qrpho_msc_user_reg_locations WHERE loc_id LIKE location_id)";
                String query = "SELECT location_id _id, location_name, location_address, location_code, " + count_query + " AS cnt FROM qrpho_location WHERE location_name LIKE ? OR location_address LIKE ?";
                // The name pattern uses the trimmed query and the address pattern the raw one, so
                // " Hall" gives %Hall% and % Hall%.
                Cursor csr = db.getReadableDatabase().rawQuery(query, new String[]{("%" + s.trim() + "%"), ("%" + s + "%")});
                adapter.setGroupCursor(csr);
                adapter.notifyDataSetChanged(true);
                search_key.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    /**
     * Gives each group row a cursor of the users registered at that location; the adapter needs
     * the _id alias in both the group and child queries.
     */
    private class MyTreeAdapter extends SimpleCursorTreeAdapter{

        public MyTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // getInt(0) is the group's _id, which is location_id; GROUP BY R.usr keeps one child
            // per user even when that user has several registration rows there.
            String query = "SELECT usr_id _id, firstname||' '||middlename||' '||lastname AS name, COUNT(usr_id) AS count FROM qrpho_msc_user U INNER JOIN qrpho_msc_user_reg_locations R ON R.usr=U.usr_id INNER JOIN qrpho_location L " +
                    "ON L.location_id=R.loc_id WHERE L.location_id=" + groupCursor.getInt(0) +" GROUP BY R.usr";
            return db.getReadableDatabase().rawQuery(query, new String[]{});
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        String count_query = "(SELECT COUNT(usr) FROM qrpho_msc_user_reg_locations WHERE loc_id LIKE location_id)";
        String query = "SELECT location_id _id, location_name, location_address, location_code, " + count_query + " AS cnt FROM qrpho_location";
        Cursor csr = db.getReadableDatabase().rawQuery(query, new String[]{});
        // The label shows the localized prefix followed by the number of location rows in the same
        // cursor the list uses.
        String totals_str = getString(R.string.location_activity_totals) +" "+ csr.getCount();
        ((TextView) findViewById(R.id.totals)).setText(totals_str);
        adapter.setGroupCursor(csr);
        adapter.notifyDataSetChanged(true);
    }
}
