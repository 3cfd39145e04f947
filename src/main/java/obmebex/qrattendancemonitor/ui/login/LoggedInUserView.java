/*
 * Holds the details of a signed-in user for the login screen: identity, server URL, credentials,
 * and the organisation, role, branch and QR image fields. The constructor sets id, display name,
 * URL, username and password. Every other field stays null until its setter runs. LoginActivity
 * reads each getter when copying the user into its result intent.
 */
package obmebex.qrattendancemonitor.ui.login;

/**
 * Class exposing authenticated user details to the UI.
 */
class LoggedInUserView {
    private String id;
    private String username;
    private String displayName;
    /**
     * The password is kept as entered so it can be returned to the caller alongside the username.
     */
    private String userpass;
    private String url;
    private String qr_profpic_url;
    private String allowed_access;
    private String qr_photo_url;
    private String wp_userid;
    private String qr_entry_id;
    private String qr_user_role;
    private String qr_user_branch;
    private String qr_org_name;
    private String qr_login;
    private String qr_logout;

    /**
     * The server URL argument comes before the username and password in the argument order, and it
     * is what getURL returns.
     */
    LoggedInUserView(String id, String displayName, String server_url, String username, String userpass) {
        this.id = id;
        this.displayName = displayName;
        this.url = server_url;

        this.username = username;
        this.userpass = userpass;
    }

    String getDisplayName() {
        return displayName;
    }

    String getId() { return id; }

    String getURL() { return url; }

    void setStaffPhoto(String photo) {qr_profpic_url = photo; }

    void setStaffQRURL(String photo) {qr_photo_url = photo; }

    void setWpUserID(String id) {wp_userid = id; }

    void setQREntryID(String id) {qr_entry_id = id; }

    void setQRUserRole(String role) {qr_user_role = role; }

    void setQRUserBranch(String branch) {qr_user_branch = branch; }

    void setQROrgName(String org_name) {qr_org_name = org_name; }

    void setLoginQR(String login_qr) { qr_login = login_qr; }

    void setLogoutQR(String logout_qr) { qr_logout = logout_qr; }

    void setAllowAccess(String allow_access) {allowed_access = allow_access;}

    String getStaffPhoto() {return qr_profpic_url;}

    String getStaffQRURL() {return qr_photo_url;}

    String getWpUserID() {return wp_userid;}

    String getQREntryID() {return qr_entry_id;}

    String getQRUserRole() {return qr_user_role;}

    String getQRUserBranch() {return qr_user_branch;}

    String getQROrgName() {return qr_org_name;}

    String getLoginQR() {return qr_login;}

    String getLogoutQR() {return qr_logout;}

    String getUserName() {return username;}

    String getUserPassword() {return userpass;}

    /**
     * Returns the stored access string as given, not a boolean. It is null when setAllowAccess was
     * never called.
     */
    String isAllowedAccess() {return allowed_access;}
}
