/*
 * Shows every row of qrpho_employee in a RecyclerView, sorted by staff name, and narrows the list
 * to text typed in the search box. EmpModel keeps the rows in a map keyed by cursor position.
 * initialize and searchEmp each run their query in an AsyncTask off the UI thread, then hand the
 * rows to that map and notify the adapter in onPostExecute. One loading dialog is shown and
 * dismissed around each query. Failures are written with ErrorLogger and never reach the user.
 */
package obmebex.qrattendancemonitor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivitySearch extends AppCompatActivity {
    private QRphoDBHelper sql_db;
    private MySearchView search;

    /**
     * One list row. staff_id is filled from the query, but only staff_name is shown.
     */
    private class QRPhoEmpData{
        public String staff_id, staff_name;
    }

    /**
     * Gets every employee from the first load, in name order, filled from the background thread.
     */
    private ArrayList<QRPhoEmpData> copy;
    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        sql_db = QRphoDBHelper.getInstance(this);

        copy = new ArrayList<>();
        // The dialog is built once and shared by both loading tasks. Each task shows it only if it
        // is not already up and dismisses it when done.
        View view = getLayoutInflater().inflate(R.layout.dialog_log_activity_search, null);
        dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

        search = findViewById(R.id.search);
        // adapter is assigned further down in onCreate, and this listener runs only on a search
        // action. clearFocus is in finally so the box gives up focus even when searchEmp throws.
        search.setOnSearchActionListener((search_text) -> {
            try {
                adapter.model.searchEmp(search_text);
            } catch (Exception e) {
                ErrorLogger.writeToErrorLog(e.toString());
            }finally {
                search.clearFocus();
            }
        });

        recyclerView = findViewById(R.id.recycler);
        // Creating the adapter starts the first load, so getItemCount stays 0 until that task's
        // onPostExecute fills the model.
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private EmpModel model;

        public MyAdapter(){
            model = new EmpModel();
            model.initialize();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_activity_items, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            QRPhoEmpData ed = model.data.get(position);
            try {
                ((TextView) holder.itemView.findViewById(R.id.num)).setText(position+1 + "");
                ((TextView) holder.itemView.findViewById(R.id.e_name)).setText(ed.staff_name);
            } catch (NullPointerException e) {
                ErrorLogger.writeToErrorLog("Activity Search: " + e.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return model.data.size();
        }
    }

    private class EmpModel{
        /**
         * Keys are cursor positions 0..n-1, and onBindViewHolder calls get(position). The list
         * works only while the keys stay gapless from 0. For example, three matches give keys 0, 1
         * and 2.
         */
        private HashMap<Integer, QRPhoEmpData> data = new HashMap<>();

        public EmpModel(){
        }

        public void initialize(){
            new AsyncTask<Void, Void, Void>() {
                // filled in the background, handed to data on the UI thread
                private final HashMap<Integer, QRPhoEmpData> rows = new HashMap<>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        SQLiteDatabase db = sql_db.getReadableDatabase();
                        // The task reads column 1 (staff_id) and column 2 (staff_name). Column 0,
                        // rowid, is selected but never read.
                        String query = "SELECT staffs.rowid, staffs.staff_id, staff_name FROM qrpho_employee staffs ORDER BY staffs.staff_name ASC";
                        Cursor csr = db.rawQuery(query, new String[]{});
                        while ((csr.moveToNext())) {
                            // getPosition counts from 0 in query order, so the keys follow name
                            // order.
                            int row = csr.getPosition();
                            QRPhoEmpData e = new QRPhoEmpData();
                            e.staff_id = csr.getString(1);
                            e.staff_name = csr.getString(2);
                            rows.put(row, e);
                            copy.add(e);
                        }
                        csr.close();
                    } catch (Exception e) {
                        ErrorLogger.writeToErrorLog("Activity Search: " + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // This runs on the UI thread, so data is changed only on the thread where the
                    // adapter reads it.
                    data.putAll(rows);
                    adapter.notifyDataSetChanged();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }.execute();
        }

        public void searchEmp(String key){
            new AsyncTask<Void, Void, Void>() {
                // filled in the background, handed to data on the UI thread
                private final HashMap<Integer, QRPhoEmpData> rows = new HashMap<>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Old results are removed first so the new keys 0..n-1 replace them. Otherwise
                    // a shorter result would leave earlier rows at the higher keys, and they would
                    // still be shown.
                    data.clear();
                    if(!dialog.isShowing()) {
                        dialog.show();
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        SQLiteDatabase db = sql_db.getReadableDatabase();
                        String query = "SELECT staffs.rowid, staffs.staff_id, staff_name FROM qrpho_employee staffs " +
                                "WHERE (staff_name LIKE ? OR staffs.staff_id LIKE ?) " +
                                "ORDER BY staffs.staff_name ASC";
                        // The % on both sides matches the key anywhere in the name or the id. For
                        // example, "an" matches "Diana". An empty key gives "%%", which returns
                        // every employee. The same pattern is bound to both placeholders.
                        String pattern = "%" + key + "%";
                        Cursor csr = db.rawQuery(query, new String[]{pattern, pattern});
                        while ((csr.moveToNext())) {
                            int row = csr.getPosition();
                            QRPhoEmpData e = new QRPhoEmpData();
                            e.staff_id = csr.getString(1);
                            e.staff_name = csr.getString(2);
                            // Unlike initialize, search results are not added to copy.
                            rows.put(row, e);
                        }
                        csr.close();
                    } catch (Exception e) {
                        ErrorLogger.writeToErrorLog("Activity Search: " + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    data.putAll(rows);
                    adapter.notifyDataSetChanged();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }.execute();
        }
    }
}
