/*
 * Snapshot of the form built in one of two ways. With field errors, the data is always invalid.
 * With a validity flag, there are no errors.
 */
package obmebex.qrattendancemonitor.ui.login;

import androidx.annotation.Nullable;

/**
 * Validation state of the login form; the errors are string resource ids.
 */
class LoginFormState {
    @Nullable
    private Integer usernameError;
    @Nullable
    private Integer passwordError;
    private boolean isDataValid;

    LoginFormState(@Nullable Integer usernameError, @Nullable Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    /**
     * Passing false gives an invalid state that has no error message to show.
     */
    LoginFormState(boolean isDataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    @Nullable
    Integer getUsernameError() {
        return usernameError;
    }

    @Nullable
    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
