/*
 * Robolectric tests of sign-in. A good login shows the four menu buttons and keeps the credentials
 * in the TVServices saver. A wrong password returns the user to LoginActivity. An unreachable
 * back-end shows a connection error and recovers on a later retry. The last test builds
 * MainActivity by hand, so that the credentials and the login URL can be set between create and
 * start.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import General.TVServices;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void newUserSignsInAndSeesTheMenu() throws Exception {
        MainActivity main = App.signedIn();
        for (int id : new int[] {R.id.shows, R.id.livetv, R.id.apps, R.id.pvrshows}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The user and password were saved encrypted and read back by the next start.
        TVServices tv = MainActivity.GetTvServices();
        assertEquals(App.USER, tv.saver.GetUser());
        assertEquals(App.PASSWORD, tv.saver.GetPass());
    }

    @Test
    public void wrongPasswordOpensTheLoginPageAgain() throws Exception {
        MainActivity main = App.signIn(App.USER, "not-the-password").get();
        App.waitForScreen(main, LoginActivity.class);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.livetv).getVisibility());
    }

    @Test
    public void backEndDownShowsTheErrorAndTheNextPollsRetry() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        TVServices tv = MainActivity.GetTvServices();
        tv.saver.SaveUserPass(App.USER, App.PASSWORD);
        tv.saver.loadData(main);
        // Nothing listens on port 1 of the back-end's host.
        String loginUrl = tv.loginUrl;
        // Appending :1 turns a login URL ending in its host, say host, into host:1, so every
        // attempt fails to connect while this holds.
        tv.loginUrl = loginUrl + ":1";
        controller.start().resume().visible();
        App.waitFor("the error", () -> App.status(main).startsWith("Error: " + TVServices.ERROR_CONNECTION_ERROR)
                && App.status(main).contains("retrying"));
        // Restoring the URL while the error is showing lets a later retry succeed.
        tv.loginUrl = loginUrl;
        App.waitFor("Ready after a retry", () -> App.status(main).startsWith("Ready"));
    }
}
