/*
 * Lists stored events as table rows, with a toolbar up button and two buttons that open
 * AddLocationActivity and UsersActivity. loadEvents asks QRphoDBHelper for the events, clears old
 * rows and builds one styled TableRow per event. It runs once from onCreate, so events added on
 * the opened screens show only when this activity is created again or loadEvents is called.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

public class EventsActivity extends AppCompatActivity {
    private FloatingActionButton fab_add_event, fab_add_participant;
    private TableLayout events_table;
    private QRphoDBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        // Installing the toolbar as the action bar is what lets the next line turn on its up
        // arrow.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = QRphoDBHelper.getInstance(this);
        events_table = findViewById(R.id.events_view);

        fab_add_event = findViewById(R.id.fab_add_event);
        fab_add_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventsActivity.this.startActivity(new Intent(EventsActivity.this, AddLocationActivity.class));
            }
        });

        fab_add_participant = findViewById(R.id.fab_add_participant);
        fab_add_participant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventsActivity.this.startActivity(new Intent(EventsActivity.this, UsersActivity.class));
            }
        });

        loadEvents();
    }

    private void removeRowsFromTable () {
        events_table.removeAllViews();
    }

    public void loadEvents () {
        // Rows are cleared only when the table has more than one child, and removeAllViews then
        // drops every child. With exactly one child, nothing is removed and the new rows go below
        // it.
        if (events_table.getChildCount() > 1) {
            removeRowsFromTable();
        }

        // Rows follow the iteration order of the HashMap values, which is not sorted, so the
        // numbers in the first column reflect that order rather than any event field.
        HashMap<String, Location> events = db.loadEventsData("");
        // One LayoutParams object is shared by every cell, and each cell gets the same 15sp
        // centered text, light gray background and padding.
        TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        int table_font_color = getResources().getColor(R.color.app_text_color);
        // Counts rows in display order from 1; three events read 1, 2 and 3.
        int index = 1;
        for (Location data: events.values()) {
            TextView txt_id = new TextView(this);
            txt_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // setWidth takes pixels, so these column widths do not scale with screen density.
            txt_id.setWidth(100);
            txt_id.setTextColor(table_font_color);
            txt_id.setLayoutParams(layout);
            txt_id.setGravity(Gravity.CENTER);
            txt_id.setBackgroundColor(Color.LTGRAY);
            txt_id.setPadding(5, 10, 5, 10);
            txt_id.setText(index++ + "");

            TextView txt_name = new TextView(this);
            txt_name.setWidth(200);
            txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_name.setTextColor(table_font_color);
            txt_name.setLayoutParams(layout);
            txt_name.setGravity(Gravity.CENTER);
            txt_name.setBackgroundColor(Color.LTGRAY);
            txt_name.setPadding(5, 10, 5, 10);
            txt_name.setText(data.name);

            TextView txt_code = new TextView(this);
            txt_code.setWidth(200);
            txt_code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_code.setTextColor(table_font_color);
            txt_code.setLayoutParams(layout);
            txt_code.setGravity(Gravity.CENTER);
            txt_code.setBackgroundColor(Color.LTGRAY);
            txt_code.setPadding(5, 10, 5, 10);
            txt_code.setText(data.code);

            TextView txt_addr = new TextView(this);
            txt_addr.setWidth(200);
            txt_addr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_addr.setTextColor(table_font_color);
            txt_addr.setLayoutParams(layout);
            txt_addr.setGravity(Gravity.CENTER);
            txt_addr.setBackgroundColor(Color.LTGRAY);
            txt_addr.setPadding(5, 10, 5, 10);
            txt_addr.setText(data.address);

            TextView txt_venue = new TextView(this);
            txt_venue.setWidth(200);
            txt_venue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_venue.setTextColor(table_font_color);
            txt_venue.setLayoutParams(layout);
            txt_venue.setGravity(Gravity.CENTER);
            txt_venue.setBackgroundColor(Color.LTGRAY);
            txt_venue.setPadding(5, 10, 5, 10);
            txt_venue.setText(data.venue);

            TextView txt_org = new TextView(this);
            txt_org.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_org.setTextColor(table_font_color);
            txt_org.setLayoutParams(layout);
            txt_org.setGravity(Gravity.CENTER);
            txt_org.setBackgroundColor(Color.LTGRAY);
            txt_org.setPadding(5, 10, 5, 10);
            txt_org.setText(data.organizer);

            TextView txt_duration = new TextView(this);
            txt_duration.setWidth(150);
            txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_duration.setTextColor(table_font_color);
            txt_duration.setLayoutParams(layout);
            txt_duration.setGravity(Gravity.CENTER);
            txt_duration.setBackgroundColor(Color.LTGRAY);
            txt_duration.setPadding(5, 10, 5, 10);
            txt_duration.setText(data.duration);

            TextView txt_notes = new TextView(this);
            txt_notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_notes.setTextColor(table_font_color);
            txt_notes.setLayoutParams(layout);
            txt_notes.setGravity(Gravity.CENTER);
            txt_notes.setBackgroundColor(Color.LTGRAY);
            txt_notes.setPadding(5, 10, 5, 10);
            txt_notes.setText(data.notes);

            TextView txt_registrants = new TextView(this);
            txt_registrants.setWidth(170);
            txt_registrants.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_registrants.setTextColor(table_font_color);
            txt_registrants.setLayoutParams(layout);
            txt_registrants.setGravity(Gravity.CENTER);
            txt_registrants.setBackgroundColor(Color.LTGRAY);
            txt_registrants.setPadding(5, 10, 5, 10);
            // Concatenating with "" turns the value into text; an int passed straight to setText
            // would be taken as a string resource id.
            txt_registrants.setText(data.registrants +"");

            TextView txt_participants = new TextView(this);
            txt_participants.setWidth(170);
            txt_participants.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txt_participants.setTextColor(table_font_color);
            txt_participants.setLayoutParams(layout);
            txt_participants.setGravity(Gravity.CENTER);
            txt_participants.setBackgroundColor(Color.LTGRAY);
            txt_participants.setPadding(5, 10, 5, 10);
            txt_participants.setText(data.participants + "");

            // The row shows six cells in this order: number, duration, name, venue, participants,
            // registrants.
            TableRow row = new TableRow(this);
            row.setHapticFeedbackEnabled(true);
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            row.addView(txt_id);
            row.addView(txt_duration);
            row.addView(txt_name);
            row.addView(txt_venue);
            row.addView(txt_participants);
            row.addView(txt_registrants);

            events_table.addView(row);
        }
    }
}
