/*
 * Lists the office locations stored in the qrpho_location table, except the one currently
 * selected, each row with a delete button. Rows are cached in loc_map, keyed by list position from
 * 0. A data-set observer registered in the constructor refills the map whenever
 * notifyDataSetChanged is called, so a delete clears the map, removes the database row, and lets
 * the observer reload what remains.
 */
package obmebex.qrattendancemonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

@SuppressLint({"ViewHolder", "InflateParams"})
public class MyListAdapter extends BaseAdapter {

    private QRphoDBHelper sql_db;
    private Activity context;
    // The keys are consecutive positions starting at 0, so the position passed to getItem,
    // getItemId and getView looks up the entry directly.
    private HashMap<Integer, LocItem> loc_map;

    public MyListAdapter(Activity context) {
        sql_db = QRphoDBHelper.getInstance(context);
        this.context = context;
        loc_map = new HashMap<>();
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // The map is refilled after every notifyDataSetChanged, so the list reflects the
                // database rather than in-memory edits.
                populateValues();
            }
        });
        populateValues();
    }

    private void populateValues() {
        String query = "SELECT location_id _id, location_name, loc_type, location_code, location_address loc_info, location_id FROM qrpho_location WHERE loc_type='office'";
        try (Cursor csr = sql_db.getReadableDatabase().rawQuery(query, new String[]{})) {
            // Rows are numbered only as they are kept, so the keys stay without gaps: ids 3, 5 and
            // 7 with 5 selected give {0→3, 1→7}.
            int ndx = 0;
            while(csr.moveToNext()) {
                int lid = csr.getInt(0);
                // Column 0 is location_id (aliased as _id), compared against the location
                // currently chosen in MainActivity.
                if(lid != MainActivity.SELECTED_LOCATION) {
                    loc_map.put(ndx++, new LocItem(csr.getInt(0), csr.getString(1)));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return loc_map.size();
    }

    @Override
    public Object getItem(int i) {
        return loc_map.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the database location id, not the position.
        return loc_map.get(i).l_id;
    }

    public class LocItem {
        public int l_id;
        public String l_name;
        public LocItem(int id, String name) {
            l_id = id;
            l_name = name;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view argument is not reused.
        View rowView = context.getLayoutInflater().inflate(R.layout.activity_my_list_adapter, parent, false);
        final LocItem item = loc_map.get(position);

        TextView loc_item = rowView.findViewById(R.id.loc_item);
        loc_item.setText(item.l_name);

        ImageButton rem_item = rowView.findViewById(R.id.rem_item);
        rem_item.setOnClickListener(v -> {
            AlertDialog d = new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("This will delete \""+item.l_name+"\" Location. Are you sure?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        // The location id is put directly into the WHERE clause of the delete.
                        sql_db.deleteData("qrpho_location", "location_id="+item.l_id, new String[]{});
                        // Clearing first matters because populateValues only overwrites keys;
                        // after a delete, the old last position would otherwise stay in the map
                        // and be counted.
                        loc_map.clear();
                        notifyDataSetChanged();
                    })
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss()).create();
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
            d.show();
        });
        return rowView;
    }
}
