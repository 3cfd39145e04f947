package obmebex.qrattendancemonitor;

/**
 * Small string helpers shared by the workers and the login.
 */
public class QRUtils {

    /**
     * Keeps letters and digits only, e.g. "Ann Cruz 12" gives "AnnCruz12".
     */
    public static String qrpho_strrem_nonalphanum(String str) {
        return str.replaceAll("[^A-Za-z0-9]", "");
    }

    public static String qrpho_return_empty_onnull(String str) {
        return str == null ? "" : str;
    }

    /**
     * Upper-cases the first letter, e.g. "event" gives "Event".
     */
    public static String qrpho_capitalize_word(String word) {
        if (word == null || word.isEmpty()) return word;
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }
}
