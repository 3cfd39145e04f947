package obmebex.qrattendancemonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the device's last location fix as the JSON stored in the attendance row's gps column.
 * Before the first fix it is an empty object.
 */
public class QRphoGPSClass {
    private JSONObject location;

    public QRphoGPSClass() {
        location = new JSONObject();
    }

    public synchronized void setLocation(double lat, double lon, String provider, String time) {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", lat);
            json.put("lon", lon);
            json.put("provider", provider);
            json.put("time", time);
        } catch (JSONException e) {
        }
        location = json;
    }

    public synchronized String getJSONEncoded() {
        return location.toString();
    }

    public static String qrphoEncodeAsJSON(double lat, double lon) {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", lat);
            json.put("lon", lon);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
