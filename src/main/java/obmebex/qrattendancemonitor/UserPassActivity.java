/*
 * Asks the user for a passcode and checks it with the server before returning to the calling
 * screen. A click on the login button swaps the button for a progress bar and starts a fresh task
 * from checkPasscode. That task posts the passcode in the background and parses the reply into a
 * PassResult. On the main thread, onPostExecute passes the result to postExec and then shows the
 * button again. Only a status of "1" sets RESULT_OK with the passcode and closes the activity; any
 * other status just shows the message.
 */
package obmebex.qrattendancemonitor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class UserPassActivity extends AppCompatActivity {


    private Button login;
    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_passcode);

        progress = findViewById(R.id.progress);
        progress.setIndeterminate(true);

        login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is read at click time, so each press sends whatever is typed at that
                // moment, and an empty field is still sent.
                String pass = ((EditText) findViewById(R.id.passcode)).getText().toString();
                login.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                try {
                    // The check runs in the background, so the progress shows meanwhile;
                    // onPostExecute hands its result to the main thread.
                    checkPasscode(pass).execute();
                }catch (Exception e){
                    Log.e("UPASS: ",e.toString());
                }

            }
        });
    }

    private void postExec(PassResult pr){

        // status starts as an empty string in the task, so a failed request always lands in the
        // else branch and shows its error text.
        if (pr.getStatus().equals("1")){
            Intent intent = new Intent();
            // The extra carries the passcode from the server's reply, not the text the user typed.
            intent.putExtra("id",pr.getPasscode());
            setResult(RESULT_OK,intent);
            Toast.makeText(UserPassActivity.this,pr.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }else {

            Toast.makeText(UserPassActivity.this,pr.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a new task on each call because an AsyncTask instance can be executed only once;
     * pass is URL-encoded into the request body.
     */
    private AsyncTask<Void,String,PassResult> checkPasscode(String pass){
        return new AsyncTask<Void, String, PassResult>() {
            @Override
            protected PassResult doInBackground(Void... voids) {
                String status = "";
                String passcode = "";
                String message = "";

                try {

                    HttpsURLConnection conn = (HttpsURLConnection) new URL(QRphoDataSync.SERVER_URL+"wp-admin/admin-ajax.php").openConnection();
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    OutputStreamWriter bos = new OutputStreamWriter(conn.getOutputStream());
                    bos.write("action=authorize_via_passcode&passcode="+URLEncoder.encode(pass, "UTF-8"));
                    bos.flush();
                    // Sends the request and waits for the reply. The code itself is not checked,
                    // but a status of 400 or higher makes getInputStream throw into the catch
                    // below.
                    conn.getResponseCode();

                    InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                    JsonReader jr = new JsonReader(reader);
                    jr.beginObject();

                    while (jr.hasNext()){
                        String name = jr.nextName();

                        if (name.equals("status")){
                            status = jr.nextString();
                        }else if (name.equals("passcode")){
                            passcode = jr.nextString();
                        }else if (name.equals("message")){
                            message = jr.nextString();
                        }
                    }
                    jr.endObject();
                }catch (Exception e){

                    // Every failure still yields a PassResult with an empty status. The two listed
                    // network errors get readable text, and any other exception shows its own
                    // toString text.
                    message = e.toString();

                    if ( e instanceof SSLHandshakeException){
                        message = "Could not connect to server. Please check time/date settings.";
                    } else if (e instanceof UnknownHostException){
                        message = "No internet connection detected.";
                    }

                    ErrorLogger.writeToErrorLog("LDS: "+message);
                }

                return new PassResult(status,passcode,message);
            }
            @Override
            protected void onPostExecute(PassResult s) {
                super.onPostExecute(s);
                postExec(s);
                // Runs even after postExec has finished the activity; on failure it restores the
                // button for the next attempt.
                progress.setVisibility(View.GONE);
                login.setVisibility(View.VISIBLE);
            }
        };
    }

    private class PassResult {

        private String status;
        private String passcode;
        private String message;

        public PassResult(String status, String passcode){
            this.status = status;
            this.passcode = passcode;
        }

        public PassResult(String status, String passcode,String message){
            this.status = status;
            this.passcode = passcode;
            this.message = message;
        }

        public String getPasscode() {
            return passcode;
        }
        public String getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }

    }
}
