/*
 * Feeds a list view with the 20 most recently created notifications stored in the local database.
 * populateValues reads the rows into a map keyed by list position. It builds a
 * MessageNotifications for type "message" and a RequestNotifications for every other type. The
 * constructor loads the map once and registers an observer, so each notifyDataSetChanged call
 * reloads the map from the table. getView then picks an icon and colour from type and status and
 * fills in the title, message and timestamps.
 */
package obmebex.qrattendancemonitor.notifications;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import obmebex.qrattendancemonitor.QRphoDBHelper;
import obmebex.qrattendancemonitor.R;

public class NotificationListAdapter extends BaseAdapter {

    private Activity context;
    private QRphoDBHelper sql_db;
    /**
     * Keys run from 0 to count-1 in query order, so a list position maps straight to a key;
     * getItem and getItemId depend on this.
     */
    private HashMap<Integer, QRphoNotifications> items;

    public NotificationListAdapter(Activity activity) {

        sql_db = QRphoDBHelper.getInstance(activity);
        context = activity;
        items = new HashMap<>();
        // Registered on this adapter itself, so every notifyDataSetChanged call re-runs the query;
        // callers only need to notify after changing the table.
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                populateValues();
            }
        });

        populateValues();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the stored notif_id as the row id. A position with no entry gives null here and a
        // NullPointerException.
        return items.get(position).entryId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = context.getLayoutInflater().inflate(R.layout.notification_list_adapter, parent, false);

        String title = "";
        String message = "";

        // When the map is empty, the row keeps "" for title and message, and the icon and
        // timestamp views keep their layout defaults.
        if (!items.isEmpty()) {
            QRphoNotifications item = items.get(position);
            title = item.title;
            // Removes tab characters, so "Leave\tgranted" is shown as "Leavegranted".
            message = item.message.replaceAll("\\t", "");

            ImageView img = rowView.findViewById(R.id.notif_icon);

            // Every type other than "message" is treated as a request: status "Approved" gets the
            // green check icon, and any other status text gets the red icon.
            if (item.type.equals("message")) {
                img.setImageDrawable(context.getDrawable(R.drawable.notes));
                img.setColorFilter(context.getResources().getColor(R.color.qrpho_blue));
            }
            else {
                if (item.status.equals("Approved")) {
                    img.setImageDrawable(context.getDrawable(R.drawable.file_check_alt));
                    img.setColorFilter(context.getResources().getColor(R.color.qrpho_green));
                }
                else {
                    img.setImageDrawable(context.getDrawable(R.drawable.file_times_alt));
                    img.setColorFilter(context.getResources().getColor(R.color.qrpho_red2));
                }
            }

            TextView notif_created = rowView.findViewById(R.id.notif_created);
            notif_created.setText("Created: " + item.created);

            TextView notif_received = rowView.findViewById(R.id.notif_received);
            notif_received.setText("Received: " + item.received);
        }

        // Bolds the whole title; an empty title gives a zero-length span.
        SpannableStringBuilder str = new SpannableStringBuilder(title);
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView notif_title = rowView.findViewById(R.id.notif_title);
        notif_title.setText(str);

        TextView notif_message = rowView.findViewById(R.id.notif_message);
        notif_message.setText(message);

        return rowView;
    }

    private void populateValues() {

        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");

        //Roll calendar back 15 days
        Calendar cal = new GregorianCalendar();
        cal.roll(Calendar.DATE, -15);

        Date last_15_days = cal.getTime();

        // Orders by the stored created text, so the result is newest-first only if that text sorts
        // lexically in time order, as "yyyy-MM-dd HH:mm:ss" does.
        String query = "SELECT * FROM qrpho_app_notifications ORDER BY created DESC LIMIT 20";

        int i=0;
        // Clearing first makes a reload replace the entries instead of appending.
        // Try-with-resources closes the cursor even if a column lookup throws.
        items.clear();
        try (Cursor csr = sql_db.getReadableDatabase().rawQuery(query, new String[]{ })) {

            while(csr.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent,
                // which ends the load with the map only partly filled.
                int eid = csr.getInt(csr.getColumnIndexOrThrow("notif_id"));
                String type = csr.getString(csr.getColumnIndexOrThrow("type"));
                String title = csr.getString(csr.getColumnIndexOrThrow("title"));
                String message = csr.getString(csr.getColumnIndexOrThrow("message"));
                String status = csr.getString(csr.getColumnIndexOrThrow("status"));
                String created = csr.getString(csr.getColumnIndexOrThrow("created"));
                String received = csr.getString(csr.getColumnIndexOrThrow("received"));

                QRphoNotifications notification;
                if (type.equals("message")) {
                    notification = new MessageNotifications(eid, type, title, message, status, created);
                }
                else {
                    // Only request rows read rqst_fr and rqst_to, the extra columns that
                    // RequestNotifications registers for saveToDB.
                    String fr = csr.getString(csr.getColumnIndexOrThrow("rqst_fr"));
                    String to = csr.getString(csr.getColumnIndexOrThrow("rqst_to"));

                    notification = new RequestNotifications(eid, type, title, message, status, fr, to, created);
                }
                // Assigned after construction because neither constructor takes the received
                // value.
                notification.received = received;
                items.put(i++, notification);

            }
        }
    }
}
