/*
 * Holds one employee with their attendance entries and at most one absence note, and carries them
 * between Android components as a Parcelable. Day lookups compare formatted date strings, and the
 * month filter compares year and month against TimeKeeper's current time. Employees sort by their
 * numeric num.
 */
package obmebex.qrattendancemonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class EmpData implements Parcelable, Comparable<EmpData> {
    public static final Parcelable.Creator<EmpData> CREATOR = new Parcelable.Creator<EmpData>() {
        public EmpData createFromParcel(Parcel in) {
            return new EmpData(in);
        }

        public EmpData[] newArray(int size) {
            return new EmpData[size];
        }
    };

    private String num;
    private String id;
    private String name;
    private List<Attendance> attendance;
    private List<AbsenceNote> absence_note;
    private String role;
    private String e_id;
    private int e_stat;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    private EmpData(Parcel in) {
        this.num = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        this.attendance = new ArrayList<>();
        this.absence_note = new ArrayList<>();
        in.readTypedList(this.attendance, Attendance.CREATOR);
        in.readTypedList(this.absence_note, AbsenceNote.CREATOR);
        this.role = in.readString();
        this.e_id = in.readString();
        this.e_stat = in.readInt();
    }

    public EmpData(String num, String id, String name, String remarks,
                   String remarks_from, String remarks_to, String remarks_id,
                   String role, String e_id, int e_stat) {
        this.num = num;
        this.id = id;
        this.name = name;
        this.attendance = new ArrayList<>();
        this.absence_note = new ArrayList<>();
        // A note is added only when remarks has text, so an employee built with empty remarks has
        // none and getAbsenceNote returns null.
        if (remarks != null && !TextUtils.isEmpty(remarks)) {
            this.absence_note.add(new AbsenceNote(remarks_id, remarks_from, remarks_to, remarks));
        }
        this.role = role;
        this.e_id = e_id;
        this.e_stat = e_stat;
    }

    public String getNum() {
        return num;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getE_id() {
        return e_id;
    }

    public int getE_stat() {
        return e_stat;
    }

    /**
     * Keeps entries with the same year and month as TimeKeeper's current time; the same month a
     * year earlier is excluded because the year differs.
     */
    public ArrayList<Attendance> getMyAttendanceThisMonth() {
        Date today = TimeKeeper.getTime();
        ArrayList<Attendance> att_arr = new ArrayList<>();
        for (Attendance att: attendance) {
            if (att.getThe_date().getYear() == today.getYear() && att.getThe_date().getMonth() == today.getMonth()) {
                att_arr.add(att);
            }
        }
        return att_arr;
    }

    /**
     * Returns the element just appended, which is att itself, since add puts it at the end.
     */
    public Attendance addAttendance(Attendance att) {
        attendance.add(att);
        return attendance.get(attendance.size() - 1);
    }

    public boolean isLoggedInToday(Date dt) {
        // A null date means today as given by TimeKeeper; the result is true if either the morning
        // or the afternoon log-in is set.
        Attendance att = getAttendance(dt != null ? dt : TimeKeeper.getTime());
        if (att != null) {
            return att.isLoggedInAM() || att.isLoggedInPM();
        }
        return false;
    }

    /**
     * Matches by MainActivity.DATE_FORMAT text, so time of day is ignored; the first match wins,
     * and null means no entry for that day.
     */
    public Attendance getAttendance(Date date) {
        String d_date = MainActivity.DATE_FORMAT.format(date);
        for (Attendance att: attendance) {
            if (att.getDateString().equals(d_date)) {
                return att;
            }
        }
        return null;
    }

    public AbsenceNote getAbsenceNote() {
        if (!absence_note.isEmpty()) {
            return absence_note.get(0);
        }
        return null;
    }

    public void addAllAttendance(Collection<Attendance> list) {
        attendance.addAll(list);
    }

    /**
     * Needs an entry for today, otherwise att is null and this throws NullPointerException. The
     * afternoon log-in is returned once it exists.
     */
    public String getLatestLogIn() {
        Attendance att = getAttendance(TimeKeeper.getTime());
        return att.isLoggedInPM() ? att.getLogin_pm() : att.getLogin_am();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.num);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeTypedList(this.attendance);
        dest.writeTypedList(this.absence_note);
        dest.writeString(this.role);
        dest.writeString(this.e_id);
        dest.writeInt(this.e_stat);
    }

    @Override
    public int compareTo(@NonNull EmpData o) {
        return Integer.parseInt(this.num) - (Integer.parseInt(o.getNum()));
    }
}
