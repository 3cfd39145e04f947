/*
 * Holds the profile of a signed-in user as plain strings. The id and display name are fixed at
 * construction, along with an optional username and password. Server, QR, role, branch,
 * organisation and access values are filled in afterwards through setters. Nothing is validated or
 * derived: each getter returns exactly what was last stored, and every setter-filled value stays
 * null until its setter is called.
 */
package obmebex.qrattendancemonitor.data.model;

/**
 * Data class that captures user information for logged in users
 */
public class LoggedInUser {

    /**
     * Set only by a constructor, and no setter exists, so the id and display name, like the
     * username and password below, cannot change after construction.
     */
    private String userId;
    private String displayName;
    private String server_url;
    private String qr_profpic_url;
    private String qr_photo_url;
    private String qr_login;
    private String qr_logout;
    private String wp_userid;
    private String qr_entry_id;
    private String qr_org_name;
    private String qr_user_role;
    private String qr_user_branch;
    /**
     * Kept as a String and returned unchanged by isAllowedAccess, so callers compare text rather
     * than test a boolean.
     */
    private String allowed_access;
    private String username;
    private String userpass;
    public LoggedInUser(String userId, String displayName) {
        // Delegates with empty strings, so getUserName and getUserPassword return "" rather than
        // null for users built this way.
        this(userId, displayName, "", "");

    }

    public LoggedInUser(String userId, String displayName, String username, String userpass) {
        this.userId = userId;
        this.displayName = displayName;
        this.username = username;
        this.userpass = userpass;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerURL() {
        return server_url;
    }

    /**
     * Returns the profile picture URL; getStaffQRURL returns the separate QR photo URL.
     */
    public String getStaffPhoto() {
        return qr_profpic_url;
    }

    public String getWpUserID() {
        return wp_userid;
    }

    public String getQREntryID(){
        return qr_entry_id;
    }

    public String getQRUserRole() {
        return qr_user_role;
    }

    public String getQRUserBranch() {
        return qr_user_branch;
    }

    public String getStaffQRURL() {
        return qr_photo_url;
    }

    public String getQROrgName(){
        return qr_org_name;
    }

    public String getLoginQR() {
        return qr_login;
    }

    public String getLogoutQR() {
        return qr_logout;
    }

    public String getUserName(){
        return username;
    }

    public String getUserPassword() {
        return userpass;
    }

    public String isAllowedAccess() {
        return allowed_access;
    }

    public void setServerURL(String url) {
        server_url = url;
    }

    public void setStaffPhoto(String photo) {
        qr_profpic_url = photo;
    }

    public void setStaffQRURL(String photo) {
        qr_photo_url = photo;
    }

    public void setWpUserID(String id) {
        wp_userid = id;
    }

    public void setQREntryID(String id) {
        qr_entry_id = id;
    }

    public void setQRUserRole(String role) {
        qr_user_role = role;
    }

    public void setQRUserBranch(String branch) {
        qr_user_branch = branch;
    }

    public void setQROrgName(String org_name){
        qr_org_name = org_name;
    }

    public void setLogInQR(String login_qr) {
        qr_login = login_qr;
    }

    public void setLogOutQR(String logout_qr) {
        qr_logout = logout_qr;
    }

    public void setAllowedAccess(String allow_access) {
        allowed_access = allow_access;
    }
}
