/*
 * Reads local SQLite tables into maps keyed for matching against server records during sync. Each
 * getLocal method runs one raw query, copies every row into ContentValues and stores it under a
 * key built from that row. A later row with the same key therefore replaces an earlier one.
 * Employee and absence rows are wrapped in SyncData, while event and participant rows are returned
 * as bare ContentValues.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.HashMap;

public class DataSyncMethods {

    public static final String TAG = "DataSyncMethods";

    public static HashMap<String, SyncData> getLocalEmpData(SQLiteDatabase sqlite) throws Exception{

        HashMap<String, SyncData> sync_data;

        // Cursor column indexes follow the SELECT order: 0 is rowid, 1 is staff_id, and so on up
        // to 6 for e_id. Every column except rowid is read as a string.
        Cursor csr = sqlite.rawQuery("SELECT rowid, staff_id, staff_name, staff_role, allow_user_mode, insert_update_time, e_id FROM qrpho_employee", new String[]{});

        sync_data = new HashMap<>();

        while(csr.moveToNext()){

            ContentValues cvs = new ContentValues();
            cvs.put("staff_id", csr.getString(1));
            cvs.put("staff_name", csr.getString(2));
            cvs.put("staff_role", csr.getString(3));
            cvs.put("allow_user_mode", csr.getString(4));
            cvs.put("insert_update_time", csr.getString(5));
            cvs.put("e_id", csr.getString(6));
            // rowid is carried in the values next to the other columns, read as an int.
            cvs.put("rowid", csr.getInt(0));

            // The key is staff_id. If two rows share a staff_id, they collapse into one entry and
            // the last row read wins.
            sync_data.put(csr.getString(1), new SyncData(cvs));

        }

        return sync_data;
    }

    public static HashMap<String, ContentValues> getLocalEventsData(SQLiteDatabase sqlite) throws Exception{

        HashMap<String, ContentValues> sync_data;

        // Only rows whose loc_type is 'event' are read. loc_type is selected as column 7 but is
        // not copied into the values.
        Cursor csr = sqlite.rawQuery("SELECT location_id, location_name, venue, organizer, duration, location_address, notes, loc_type FROM qrpho_location WHERE loc_type='event' ", new String[]{});

        sync_data = new HashMap<>();

        while(csr.moveToNext()){

            ContentValues cvs = new ContentValues();
            cvs.put("location_id", csr.getInt(0));
            cvs.put("location_name", csr.getString(1));
            cvs.put("venue", csr.getString(2));
            cvs.put("organizer", csr.getString(3));
            cvs.put("duration", csr.getString(4));
            cvs.put("location_address", csr.getString(5));
            cvs.put("notes", csr.getString(6));

            // The key is the integer location_id turned into a string, for example 12 becomes
            // "12". Callers must look entries up with string ids.
            sync_data.put(csr.getInt(0) + "", cvs);

        }

        return sync_data;
    }

    public static HashMap<String, ContentValues> getLocalParticipantsData(SQLiteDatabase sqlite) throws Exception{

        HashMap<String, ContentValues> sync_data;

        // Reads every user row with no filter. Its 16 columns are copied by index 0 to 15 in
        // SELECT order, and only usr_id is read as an int.
        Cursor csr = sqlite.rawQuery("SELECT usr_id, firstname, middlename, lastname, id_no, phone, address, address2, state, country, company, notes, birthday, gender, position, email FROM qrpho_msc_user", new String[]{});

        sync_data = new HashMap<>();

        while(csr.moveToNext()){

            ContentValues cv = new ContentValues();

            cv.put("usr_id", csr.getInt(0));
            cv.put("firstname", csr.getString(1));
            cv.put("middlename", csr.getString(2));
            cv.put("lastname", csr.getString(3));
            cv.put("id_no", csr.getString(4));
            cv.put("phone", csr.getString(5));
            cv.put("address", csr.getString(6));
            cv.put("address2", csr.getString(7));
            cv.put("state", csr.getString(8));
            cv.put("country", csr.getString(9));
            cv.put("company", csr.getString(10));
            cv.put("notes", csr.getString(11));
            cv.put("birthday", csr.getString(12));
            cv.put("gender", csr.getString(13));
            cv.put("position", csr.getString(14));
            cv.put("email", csr.getString(15));

            // The key is usr_id as a string, in the same way as the event map.
            sync_data.put(csr.getInt(0)+"", cv);

        }

        return sync_data;
    }


    public static HashMap<String, SyncData> getLocalAbsenceData(SQLiteDatabase sqlite) throws Exception{

        HashMap<String, SyncData> sync_data;

        Cursor csr = sqlite.rawQuery("SELECT staff_id, the_excuse, from_date, to_date, insert_update_time FROM qrpho_emp_excuse", new String[]{});

        sync_data = new HashMap<>();

        while(csr.moveToNext()){

            ContentValues cvs = new ContentValues();
            cvs.put("staff_id", csr.getString(0));
            cvs.put("the_excuse", csr.getString(1));
            cvs.put("from_date", csr.getString(2));
            cvs.put("to_date", csr.getString(3));
            cvs.put("insert_update_time", csr.getString(4));

            // The key joins staff_id, from_date and to_date with hyphens. For example, staff "E7"
            // with dates "A" and "B" gives "E7-A-B". A NULL column becomes the text "null" in the
            // key, because null concatenates as "null".
            sync_data.put(csr.getString(0)+"-"+csr.getString(2)+
                    "-"+csr.getString(3), new SyncData(cvs));

        }

        return sync_data;
    }

    public static HashMap<String, SyncData> getServerAbsenceData(Connection mysql) throws Exception{
        HashMap<String, SyncData> sync_data = new HashMap<>();

        return sync_data;
    }

    public static HashMap<String, SyncData> getServerEmpData(Connection mysql) throws Exception{

        HashMap<String, SyncData> sync_data = new HashMap<>();

        return sync_data;
    }

    public static HashMap<String, SyncData> getServerEmpData(HttpURLConnection conn) throws Exception{

        HashMap<String, SyncData> sync_data = new HashMap<>();

        return sync_data;
    }

    public static HashMap<String, SyncData> getServerAbsenceData() throws Exception{

        HashMap<String, SyncData> sync_data = new HashMap<>();

        return sync_data;
    }

}
