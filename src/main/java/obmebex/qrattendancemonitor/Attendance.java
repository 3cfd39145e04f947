/*
 * Holds one day's log times: four time strings (morning and afternoon login and logout) plus the
 * date. A slot counts as logged when its string is non-null and non-empty, and isLogged picks one
 * slot from its two flags. The overloaded getters convert a slot's text from one date pattern to
 * another. The object moves between Android components as a Parcelable: writeToParcel writes the
 * four strings and the date as text in MainActivity.DATE_FORMAT, and the private Parcel
 * constructor reads them back in the same order.
 */
package obmebex.qrattendancemonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Attendance implements Parcelable {
    /**
     * Each field holds a formatted time string, and an empty or null value means that slot has not
     * been logged.
     */
    private String login_am, login_pm, logout_am, logout_pm;
    private Date the_date;

    /**
     * The parameters come in login_am, login_pm, logout_am, logout_pm order, which differs from
     * the order used in the parcel.
     */
    public Attendance(String login_am, String login_pm, String logout_am, String logout_pm, Date the_date){
        this.login_am = login_am;
        this.logout_am = logout_am;

        this.login_pm = login_pm;
        this.logout_pm = logout_pm;

        this.the_date = the_date;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If the date text fails to
     * parse, the error is logged and the_date stays null.
     */
    private Attendance(Parcel in){
        this.login_am = in.readString();
        this.logout_am = in.readString();
        this.login_pm = in.readString();
        this.logout_pm = in.readString();

        try{
            this.the_date = MainActivity.DATE_FORMAT.parse(in.readString());
        } catch (Exception exc){
            MainActivity.writeToErrorLog(exc.toString());
        }
    }

    public String getLogin_am() {
        return login_am;
    }
    /**
     * Parses the stored text with default_format and writes it back out with new_format. An empty
     * value is returned as is, and text that does not match default_format throws ParseException.
     * For example, 13:30:00 read with HH:mm:ss and written with hh:mm a gives 01:30 PM.
     */
    public String getLogin_am(SimpleDateFormat default_format, SimpleDateFormat new_format) throws ParseException {
        if(!this.login_am.isEmpty()){
            return new_format.format(default_format.parse(this.login_am));
        }
        else{
            return this.login_am;
        }
    }

    public String getLogin_pm() {
        return login_pm;
    }
    public String getLogin_pm(SimpleDateFormat default_format, SimpleDateFormat new_format) throws ParseException{
        if(!this.login_pm.isEmpty()){
            return new_format.format(default_format.parse(this.login_pm));
        }
        else{
            return this.login_pm;
        }
    }

    public String getLogout_pm() {
        return logout_pm;
    }
    public String getLogout_pm(SimpleDateFormat default_format, SimpleDateFormat new_format) throws ParseException{
        if(!this.logout_pm.isEmpty()){
            return new_format.format(default_format.parse(this.logout_pm));
        }
        else{
            return this.logout_pm;
        }
    }

    public String getLogout_am() {
        return logout_am;
    }
    public String getLogout_am(SimpleDateFormat default_format, SimpleDateFormat new_format) throws ParseException{
        if(!this.logout_am.isEmpty()){
            return new_format.format(default_format.parse(this.logout_am));
        }
        else{
            return this.logout_am;
        }
    }

    public void setLogin_am(String am) {
        this.login_am = am;
    }
    public void setLogout_am(String am) {
        this.logout_am = am;
    }
    public void setLogout_pm(String pm) {
        this.logout_pm = pm;
    }
    public void setLogin_pm(String pm){ this.login_pm = pm; }

    public boolean isLoggedInAM() {
        return this.login_am != null && !TextUtils.isEmpty(this.login_am);
    }
    public boolean isLoggedInPM(){
        return this.login_pm != null && !TextUtils.isEmpty(this.login_pm);
    }
    public boolean isLoggedOutAM(){ return this.logout_am != null && !TextUtils.isEmpty(this.logout_am); }
    public boolean isLoggedOutPM(){ return this.logout_pm != null && !TextUtils.isEmpty(this.logout_pm); }

    /**
     * Selects one of the four checks: morning=true with login=false tests logout_am, and
     * morning=false with login=true tests login_pm.
     */
    public boolean isLogged(boolean morning, boolean login){
        if(morning){
            return login ? isLoggedInAM() : isLoggedOutAM();
        }
        else{
            return login ? isLoggedInPM() : isLoggedOutPM();
        }
    }

    public Date getThe_date() {
        return the_date;
    }
    public String getDateString(){
        return MainActivity.DATE_FORMAT.format(this.the_date);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.login_am);
        dest.writeString(this.logout_am);
        dest.writeString(this.login_pm);
        dest.writeString(this.logout_pm);
        dest.writeString(MainActivity.DATE_FORMAT.format(this.the_date));
    }

    /**
     * Android looks up this static field by name to rebuild Attendance objects from a parcel.
     */
    public static final Parcelable.Creator<Attendance> CREATOR = new Parcelable.Creator<Attendance>(){
        @Override
        public Attendance createFromParcel(Parcel source) {
            return new Attendance(source);
        }

        @Override
        public Attendance[] newArray(int size) {
            return new Attendance[size];
        }
    };
}
