/*
 * On the sign-in button, stores the trimmed user name and the untyped-over password both through
 * SaveInformation and in the cached fields TVServices reads, resets the shared state and closes.
 */
package ca.syviro.surftv.surftv;

import General.TVServices;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the user name and password, saves them, and hands back to MainActivity, whose next
 * poll signs in again.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button signIn = (Button) findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String user = ((EditText) findViewById(R.id.username)).getText().toString().trim();
                // The password is not trimmed, so spaces typed in it count.
                String pass = ((EditText) findViewById(R.id.password)).getText().toString();
                TVServices tv = MainActivity.GetTvServices();
                tv.saver.SaveUserPass(user, pass);
                tv.saver.cachedUsername = user;
                tv.saver.cachedPassword = pass;
                // State 0 makes MainActivity's poll start the login again.
                tv.state = 0;
                finish();
            }
        });
    }
}
