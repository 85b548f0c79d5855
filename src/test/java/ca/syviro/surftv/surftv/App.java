/*
 * Helpers that drive the whole app through Robolectric like a user. They sign in through
 * LoginActivity, advance the main looper's clock while polling a condition, catch the activities
 * the app starts and build them, and read private screen fields by reflection. Tests usually call
 * signedIn first and then move between screens with click, waitForScreen and open. Simulated time
 * moves only inside waitFor, so delayed work posted by the app runs only while a test waits.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Player.DemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Drives the app as a user would, against the stub back-end that the test command starts. */
final class App {
    /**
     * Credentials the stub back-end accepts. OnDemandTest uses the same pair.
     */
    static final String USER = "viewer";
    static final String PASSWORD = "surf2026";

    /** Lets the main looper's clock run one second at a time until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each of the up to 300 rounds advances the looper by one simulated second, which allows
        // up to five minutes of app time.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (condition.call()) {
                return;
            }
            // The short real sleep lets background threads, such as network tasks, make progress
            // between looper steps.
            Thread.sleep(20);
        }
        // On timeout, the failure message includes the app's state and last error to show where
        // sign-in or loading stopped.
        fail("timed out waiting for " + what + "; state " + MainActivity.GetTvServices().GetState() + " " + MainActivity.GetTvServices().lasterror);
    }

    static String status(Activity main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    /** Starts MainActivity, answers its login page with user and password. */
    static ActivityController<MainActivity> signIn(String user, String password) throws Exception {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is expected to ask for the login screen first. Robolectric only records
        // that request, so the page is built from the captured intent.
        Intent login = waitForScreen(main.get(), LoginActivity.class);
        // Main is paused while the login page is in front and resumed after it finishes, as
        // returning from that page would do.
        main.pause();
        Activity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) page.findViewById(R.id.username)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.sign_in).performClick();
        // A successful sign-in click is expected to finish the login page.
        assertEquals(true, page.isFinishing());
        main.resume();
        return main;
    }

    static MainActivity signedIn() throws Exception {
        final MainActivity main = signIn(USER, PASSWORD).get();
        waitFor("Ready", () -> status(main).startsWith("Ready"));
        return main;
    }

    /** Waits until the background tasks started so far (AsyncTask's serial queue) have run. */
    static void backgroundDone() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this countdown runs
        // only after every task queued before it. The wait is bounded at 60 seconds.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertEquals(true, done.await(60, TimeUnit.SECONDS));
    }

    /** Waits until the activity starts a screen of the given class, and returns its intent. */
    static Intent waitForScreen(Activity from, Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so started intents of other
            // classes are used up while waiting. A match found earlier is kept in started[0] even
            // when later polls return null.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** A private field of the app's own code, read as the screen holds it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass is
        // not found.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Clicks a menu entry of MainActivity and opens the screen it starts. */
    static <T extends Activity> T click(Activity from, int id, Class<T> screen) throws Exception {
        from.findViewById(id).performClick();
        return open(screen, waitForScreen(from, screen));
    }

    /** Waits until the screen's player has read its stream. */
    static DemoPlayer playing(Activity screen) throws Exception {
        waitFor("the player", () -> {
            // The player field is null until the screen creates it, so the poll checks that before
            // asking for the playback state.
            DemoPlayer p = field(screen, "player");
            return p != null && p.getPlaybackState() == DemoPlayer.STATE_READY;
        });
        return field(screen, "player");
    }

    /** Every text shown in a view tree, one after the other. */
    static String allText(android.view.View view) {
        // A TextView ends the descent, and any other non-group view adds nothing. Each text is
        // followed by a newline.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(allText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume with the given intent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
