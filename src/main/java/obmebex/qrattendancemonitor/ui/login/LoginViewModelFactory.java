/*
 * Factory that ViewModelProvider calls to build the LoginViewModel, whose constructor is
 * package-private. Each new model gets a fresh LoginDataSource.
 */
package obmebex.qrattendancemonitor.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import obmebex.qrattendancemonitor.data.LoginDataSource;

/**
 * Builds the LoginViewModel with its LoginDataSource.
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Any other requested class is refused rather than built.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(new LoginDataSource());
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
