package obmebex.qrattendancemonitor.classes;

import java.util.ArrayList;

/**
 * One day of the access log: the display date and that day's entries.
 */
public class LogData {
    public String log_date;
    public ArrayList<LogDataItems> log_items = new ArrayList<>();

    public LogData() {}
}
