package obmebex.qrattendancemonitor;

/**
 * An event location row from qrpho_location with its registrant and participant counts.
 */
public class Location {
    public int id;
    public String name;
    public String code;
    public String venue;
    public String address;
    public String duration;
    public String organizer;
    public String notes;
    public int registrants;
    public int participants;

    public Location() {
    }
}
