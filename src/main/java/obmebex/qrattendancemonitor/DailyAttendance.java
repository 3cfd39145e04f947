/*
 * Models one day's attendance as a list of login/logout sessions, each holding two time strings.
 * An empty string marks a time not yet recorded. A session counts as complete only when both its
 * login and logout are non-empty.
 */
package obmebex.qrattendancemonitor;

import java.util.ArrayList;

public class DailyAttendance {

    private class LogSession {
        public String $login = "";
        public String $logout = "";

        public LogSession(){}

        public void qrphoAddLogin(String $login){
            this.$login = $login;
        }

        public void qrphoAddLogout(String $logout){
            this.$logout = $logout;
        }

        public boolean isSessionComplete(){
            return !$login.isEmpty() && !$logout.isEmpty();
        }
    }

    public ArrayList<LogSession> $session = new ArrayList<>();

    public void qrphoAddLogData(String $log_time, int $log_mode){
    }

}
