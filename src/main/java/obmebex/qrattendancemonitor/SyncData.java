/*
 * Wraps one table row's column values with its last-modified time, parsed once from the row's
 * insert_update_time column, plus an update type that starts at -1 until set.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;

import java.util.Date;

public class SyncData {
    private ContentValues row_cols;
    private Date last_modify;
    private int update_type;
    private boolean new_entry;

    //&constructor
    public SyncData(ContentValues row_cols) throws Exception {
        this.row_cols = row_cols;
        // Throws when insert_update_time is absent or does not match TimeKeeper's format.
        last_modify = TimeKeeper.DATETIME_FORMAT.parse(row_cols.getAsString("insert_update_time"));
        update_type = -1;
        new_entry = false;
    }

    //&update type setter
    public void setUpdate_type(int type) { update_type = type; }

    //&getter for row_col
    public ContentValues getRowCols() { return row_cols; }

    //&getter for last modify
    public Date getLast_modify() { return last_modify; }

    //&toString
    public String toString() {
        return row_cols.toString();
    }
}
