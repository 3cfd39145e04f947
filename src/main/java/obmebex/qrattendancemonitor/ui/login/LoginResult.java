package obmebex.qrattendancemonitor.ui.login;

import androidx.annotation.Nullable;

/**
 * Login outcome for the UI: the signed-in user, or a string resource id plus the server's message.
 */
class LoginResult {
    @Nullable
    private LoggedInUserView success;
    @Nullable
    private Integer error;
    private String error_message;

    LoginResult(@Nullable Integer error, String error_message) {
        this.error = error;
        this.error_message = error_message;
    }

    LoginResult(@Nullable LoggedInUserView success) {
        this.success = success;
    }

    @Nullable
    LoggedInUserView getSuccess() {
        return success;
    }

    @Nullable
    Integer getError() {
        return error;
    }

    String getError_message() {
        return error_message;
    }
}
