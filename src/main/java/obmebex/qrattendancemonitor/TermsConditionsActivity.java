/*
 * Shows the privacy agreement in a web view and reports the user's choice. Proceeding sets
 * RESULT_OK and going back sets RESULT_CANCELED; both close the screen.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class TermsConditionsActivity extends AppCompatActivity {

    private WebView privacy_agreement;
    private Button btn_proceed;
    private CheckBox cbx_agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        privacy_agreement = findViewById(R.id.privacy_agreement);
        privacy_agreement.loadUrl("https://www.termsfeed.com/live/00000000-0000-0000-0000-000000000000");
        privacy_agreement.requestFocus();
        // JavaScript is enabled, and the client returns false for every link, so navigation inside
        // the agreement stays in this web view instead of opening another app.
        privacy_agreement.getSettings().setJavaScriptEnabled(true);
        privacy_agreement.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        btn_proceed = findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(this::termsAccepted);

        cbx_agree = findViewById(R.id.check_agree);
        // The proceed button is switched on and off together with the agreement checkbox.
        cbx_agree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btn_proceed.setEnabled(isChecked);
        });

        // Replaces the default back action, so the caller gets an explicit RESULT_CANCELED.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Wired to the proceed button; the result intent carries no extras.
     */
    public void termsAccepted(View view){
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
