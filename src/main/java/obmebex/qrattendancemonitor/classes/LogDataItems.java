package obmebex.qrattendancemonitor.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One access entry: _mode_ is the in/out code and _log_ is the display time.
 */
public class LogDataItems implements Parcelable {
    public String _mode_;
    public String _log_;

    @Override
    public int describeContents() {
        return 0;
    }

    public LogDataItems() {}

    /**
     * Fields must be read in the order writeToParcel wrote them: mode, then log.
     */
    private LogDataItems(Parcel in) {
        _mode_ = in.readString();
        _log_  = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_mode_);
        dest.writeString(_log_);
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
