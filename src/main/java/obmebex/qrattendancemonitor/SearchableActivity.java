/*
 * Lists employees whose staff_name contains the search text when the activity is started with
 * ACTION_SEARCH. It queries qrpho_employee through the shared QRphoDBHelper and binds the cursor
 * to a SimpleCursorAdapter that shows staff_name in each row. With any other action no adapter is
 * set and the list stays empty.
 */
package obmebex.qrattendancemonitor;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

public class SearchableActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialog_layout);

        Intent intent = getIntent();

        if(Intent.ACTION_SEARCH.equals(intent.getAction())){

            // A missing query extra makes the pattern "%null%" through string concatenation, so
            // the search then matches only names containing that text.
            String query = intent.getStringExtra(SearchManager.QUERY);

            QRphoDBHelper helper =
                    QRphoDBHelper.getInstance(this);

            SQLiteDatabase sqlite = helper.getReadableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT rowid AS _id, * FROM qrpho_employee ")
                    .append("WHERE staff_name LIKE ?");

            // The text is bound as a parameter and wrapped in % for a substring match.
            // SimpleCursorAdapter needs an _id column, which the rowid alias provides.
            Cursor csr = sqlite.rawQuery(sb.toString(), new String[]{"%" + query + "%"});

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                    R.layout.search_items, csr, new String[]{"staff_name"},
                    new int[]{R.id.staff_name});

            setListAdapter(adapter);

        }

    }
}
