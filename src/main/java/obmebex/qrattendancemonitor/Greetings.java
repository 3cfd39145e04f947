/*
 * Returns the greeting text for a scan: "Good Day!" when log_mode is true and "Goodbye!" when it
 * is false.
 */
package obmebex.qrattendancemonitor;

import java.text.ParseException;
import java.util.Date;

public class Greetings {

    private Date NT = TimeKeeper.NT();
    private Date PM = TimeKeeper.PM();
    private Date AM = TimeKeeper.AM();

    private String greetings_mn[] = {"Good Morning!", "Maupay nga Aga!","Maayong Buntag!", "Magandang Umaga!"};
    private String greetings_nn[] = {"Good Noon!", "Maupay nga Udto!","Maayong Udto!", "Magandang Tanghali!"};
    private String greetings_af[] = {"Good Afternoon!", "Maupay nga Kulop!","Maayong Hapon!", "Magandang Hapon!"};
    private String greetings_pm[] = {"Good Evening!", "Maupay nga Gab-e!","Maayong Gabi-e!", "Magandang Gabi!"};

    public String generateRandGreeting(boolean log_mode) throws ParseException{
        String now = TimeKeeper.TIME_FORMAT.format(TimeKeeper.getTime());
        // The current time is formatted and parsed back, and the parsed value is discarded, so
        // this step matters only for the declared ParseException.
        TimeKeeper.TIME_FORMAT.parse(now);
        if(!log_mode){
            return "Goodbye!";
        }
        return "Good Day!";
    }
}
