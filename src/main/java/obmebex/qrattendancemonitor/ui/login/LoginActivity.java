/*
 * Shows the login form, sends the entered credentials to LoginViewModel and hands the signed-in
 * user back to the starting activity as a result. The AUTH_FOR extra picks the heading, and for
 * value 0 it also shows a popup dialog. Text edits feed loginDataChanged, whose form state enables
 * or disables the login button. Pressing the button or the keyboard's done action swaps the button
 * for a spinner and posts a login call. The login result observer either restores the button and
 * shows the error, or copies every user field into a RESULT_OK intent and finishes.
 */
package obmebex.qrattendancemonitor.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import obmebex.qrattendancemonitor.R;

public class LoginActivity extends AppCompatActivity {

    public static final String TAG = "LoginActivity";
    /**
     * Static, so it is shared across instances and overwritten by each onCreate from the intent
     * extra. It defaults to 0 when the extra is missing.
     */
    public static int AUTH_FOR = 0;

    private LoginViewModel loginViewModel;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private ProgressBar loadingProgressBar;
    private TextView txt_message1;
    private String username;
    private String password;
    private TextView app_label;
    private AlertDialog dialog;
    private boolean passShown;
    private View passwordToggle;
    private View linear_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The factory builds the view model, and ViewModelProviders keeps the same instance across
        // configuration changes of this activity.
        loginViewModel = ViewModelProviders.of(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        // Inflated with no parent view, and setView places it in the dialog. The dialog is only
        // built here and is shown at the end of onCreate.
        View view = getLayoutInflater().inflate(R.layout.activity_pre_install_popup, null);
        dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.pre_install_popup));

        passShown = false;

        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);

        passwordToggle = findViewById(R.id.password_toggle);

        linear_layout = findViewById(R.id.linear_layout);
        loginButton = findViewById(R.id.login);
        loadingProgressBar = findViewById(R.id.loading);

        loadingProgressBar.setIndeterminate(true);

        AUTH_FOR = getIntent().getIntExtra("AUTH_FOR", 0);

        app_label = findViewById(R.id.app_label);

        // The auto-size call runs only when the SDK is exactly API 26, and every other version
        // skips it.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            app_label.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);


        // Mode 0 is app authorization, 1 is user mode, and any other value gets the plain log-in
        // heading. Both non-zero modes change the username hint.
        if(AUTH_FOR == 0) {
            app_label.setText("App Authorization");
        }
        else if(AUTH_FOR == 1) {
            app_label.setText("User Mode");
            usernameEditText.setHint("Username");
        }
        else {
            app_label.setText("Log In");
            usernameEditText.setHint("Username");
        }



        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }

                // The button stays disabled until the view model reports the current username and
                // password as valid.
                loginButton.setEnabled(loginFormState.isDataValid());

                loginFormState.getUsernameError();
                loginFormState.getPasswordError();
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }

                // On failure the button comes back and the spinner hides, so the user can try
                // again.
                if (loginResult.getError() != null) {
                    loginButton.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);
                    showLoginFailed(loginResult);
                }
                // On success a welcome toast is shown first, then each user field is copied into
                // the result intent under fixed extra keys.
                if (loginResult.getSuccess() != null) {

                    updateUiWithUser(loginResult.getSuccess());
                    LoggedInUserView current_user = loginResult.getSuccess();

                    String url = current_user.getURL();

                    Intent intent = new Intent();
                    intent.putExtra("id",current_user.getId());
                    intent.putExtra("name",current_user.getDisplayName());
                    intent.putExtra("wp_username",current_user.getUserName());
                    intent.putExtra("wp_userpass",current_user.getUserPassword());
                    intent.putExtra("qr_org_name",current_user.getQROrgName());
                    intent.putExtra("qr_user_role",current_user.getQRUserRole());
                    intent.putExtra("qr_user_branch",current_user.getQRUserBranch());
                    intent.putExtra("qr_entry_id",current_user.getQREntryID());
                    intent.putExtra("wp_userid",current_user.getWpUserID());
                    intent.putExtra("qr_profpic_url",current_user.getStaffPhoto());
                    intent.putExtra("qr_photo_url",current_user.getStaffQRURL());
                    intent.putExtra("qr_photo_url_login",current_user.getLoginQR());
                    intent.putExtra("qr_photo_url_logout",current_user.getLogoutQR());
                    intent.putExtra("allowed_access", current_user.isAllowedAccess());

                    // The URL extra is added only for a non-empty URL, so a null or empty one
                    // leaves the result with no URL extra at all.
                    if(url != null && !url.isEmpty())
                        intent.putExtra("URL", url);

                    // The result must be set before finish so the starting activity receives
                    // RESULT_OK with these extras.
                    setResult(Activity.RESULT_OK, intent);

                    finish();

                }

            }
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke in either field revalidates both values, which updates the form
                // state observed above.
                loginViewModel.loginDataChanged(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action starts a login. The keyboard is hidden first so the spinner
                // can be seen.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

                    loginButton.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    // Posting defers the call until after this listener returns, so the spinner
                    // swap is set first.
                    new Handler().post(() -> loginViewModel.login(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString()));

                }
                // Returning false leaves the action unconsumed, so the default handling for the
                // editor action still runs.
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loginButton.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                new Handler().post(() -> loginViewModel.login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString()));

            }
        });

        // The popup is shown only in app authorization mode, after all listeners are attached.
        if(AUTH_FOR == 0)
            dialog.show();


    }

    private void updateUiWithUser(LoggedInUserView model) {
        // The display name is appended directly to the welcome string resource, followed by an
        // exclamation mark.
        String welcome = getString(R.string.welcome) + model.getDisplayName() + "!";

        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();

    }

    private void showLoginFailed(LoginResult er) {
        // The error is a string resource id. Its text is joined with the view model's message as
        // the resource text, a colon, then the message.
        String errorString = getResources().getString(er.getError()) + ": "
                + er.getError_message();
        Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
    }

    public void openHelp(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://attendance-help.example/faqs/"));

        // Without a matching app, startActivity would throw ActivityNotFoundException, so in that
        // case the link is skipped silently.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Public with a single View parameter, the signature used for layout onClick handlers. Each
     * call flips the password between plain and masked text and swaps the eye icon to match.
     */
    public void togglePassword(View view)
    {
        passShown = !passShown;

        if(passShown)
        {
            passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
        }
        else {
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
        }

    }

    /**
     * Closes the popup shown for mode 0, using the same View-parameter handler signature.
     */
    public void installProceed(View view)
    {
        dialog.dismiss();
    }


}
