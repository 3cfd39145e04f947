/*
 * The form check runs at once on the caller's thread and sets loginFormState. login hands the
 * network call to a single background thread, which posts a LoginResult to loginResult. Because
 * the executor has one thread, overlapping login calls run one after another, in order. onCleared
 * shuts the executor down, after which a new login call would be rejected.
 */
package obmebex.qrattendancemonitor.ui.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import obmebex.qrattendancemonitor.R;
import obmebex.qrattendancemonitor.data.LoginDataSource;
import obmebex.qrattendancemonitor.data.Result;
import obmebex.qrattendancemonitor.data.model.LoggedInUser;

/**
 * Hands LoginDataSource's results to LoginActivity. The login waits for the network, so it runs on
 * a background thread and posts its result.
 */
public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginDataSource dataSource;
    /**
     * A single thread, so login requests never run concurrently against dataSource.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    LoginViewModel(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * Returns at once. Observers of getLoginResult get the outcome later on the main thread,
     * through postValue.
     */
    public void login(String username, String password) {
        executor.execute(() -> {
            Result<LoggedInUser> result = dataSource.login(username, password);

            if (result instanceof Result.Success) {
                LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
                // Copies the LoggedInUser fields into the view object, so the activity does not
                // work with the data-layer model.
                LoggedInUserView user = new LoggedInUserView(data.getUserId(), data.getDisplayName(), data.getServerURL(),
                        data.getUserName(), data.getUserPassword());
                user.setStaffPhoto(data.getStaffPhoto());
                user.setStaffQRURL(data.getStaffQRURL());
                user.setWpUserID(data.getWpUserID());
                user.setQREntryID(data.getQREntryID());
                user.setQRUserRole(data.getQRUserRole());
                user.setQRUserBranch(data.getQRUserBranch());
                user.setQROrgName(data.getQROrgName());
                user.setLoginQR(data.getLoginQR());
                user.setLogoutQR(data.getLogoutQR());
                user.setAllowAccess(data.isAllowedAccess());
                loginResult.postValue(new LoginResult(user));
            } else {
                // Anything that is not Success is cast to Error. The server's message travels with
                // the login_failed resource for display.
                String message = ((Result.Error) result).getError().getMessage();
                loginResult.postValue(new LoginResult(R.string.login_failed, message));
            }
        });
    }

    /**
     * Username is checked before password, so only the first problem is reported. For example, a
     * blank username with an empty password reports only invalid_username. A username of spaces
     * counts as blank, but a password of spaces does not. setValue must be called on the main
     * thread.
     */
    public void loginDataChanged(String username, String password) {
        if (username == null || username.trim().isEmpty()) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (password == null || password.isEmpty()) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    @Override
    protected void onCleared() {
        // Tasks already queued still run, but later login calls would be refused.
        executor.shutdown();
    }
}
