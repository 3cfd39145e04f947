/*
 * Holds one absence note as four strings (an id, a from date, a to date and the note text) and
 * lets Android pass it between components inside a Parcel, with CREATOR rebuilding it on the
 * receiving side.
 */
package obmebex.qrattendancemonitor;

import android.os.Parcel;
import android.os.Parcelable;

public class AbsenceNote implements Parcelable{
    private String note_id, from_date, to_date, absence_note;

    public AbsenceNote(String note_id, String from_date, String to_date, String absence_note) {
        this.note_id = note_id;
        this.from_date = from_date;
        this.to_date = to_date;
        this.absence_note = absence_note;
    }

    /**
     * Reads the strings in the same order that writeToParcel writes them. If either order changes,
     * the values land in the wrong fields without any error.
     */
    private AbsenceNote(Parcel src){
        note_id = src.readString();
        from_date = src.readString();
        to_date = src.readString();
        absence_note = src.readString();
    }

    public String getNote_id() {
        return note_id;
    }

    public String getFrom_date() {
        return from_date;
    }

    public String getTo_date() {
        return to_date;
    }

    public String getAbsence_note() {
        return absence_note;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no flags apply to a parcel that holds only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(note_id);
        dest.writeString(from_date);
        dest.writeString(to_date);
        dest.writeString(absence_note);
    }

    public static final Parcelable.Creator<AbsenceNote> CREATOR = new Parcelable.Creator<AbsenceNote>(){

        @Override
        public AbsenceNote createFromParcel(Parcel source) {
            return new AbsenceNote(source);
        }

        @Override
        public AbsenceNote[] newArray(int size) {
            return new AbsenceNote[size];
        }
    };
}
