/*
 * Carries one access entry through a Parcel so it can be passed between Android components. The
 * private Parcel constructor must read the fields in the same order writeToParcel writes them,
 * mode then time, and CREATOR rebuilds single entries and arrays from a Parcel.
 */
package obmebex.qrattendancemonitor.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One access entry: mode is the in/out code and time is the display time.
 */
public class LogDataItems implements Parcelable {
    public String mode;
    public String time;

    @Override
    public int describeContents() {
        return 0;
    }

    public LogDataItems() {}

    private LogDataItems(Parcel in) {
        mode = in.readString();
        time = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mode);
        dest.writeString(time);
    }

    public static final Creator<LogDataItems> CREATOR = new Creator<LogDataItems>() {
        @Override
        public LogDataItems createFromParcel(Parcel in) {
            return new LogDataItems(in);
        }

        @Override
        public LogDataItems[] newArray(int size) {
            return new LogDataItems[size];
        }
    };
}
