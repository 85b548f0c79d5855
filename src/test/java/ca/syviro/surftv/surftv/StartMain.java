/*
 * Polls a started MainActivity for up to 120 rounds, printing each status change and each activity
 * it starts. It returns as soon as the status begins with Ready or LoginActivity is started.
 */
package ca.syviro.surftv.surftv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: launches MainActivity under Robolectric (the app's host here) and
 * prints its status and each screen it opens, until it shows Ready or opens the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        // Each round idles the main looper by one second and sleeps 100 ms, so it gives up after
        // about 12 s of real sleep; running out of rounds ends the test with no failure.
        for (int tick = 0; tick < 120; tick++) {
            String status = App.status(main);
            if (!status.equals(shown)) {
                System.out.println("MainActivity status: " + status);
                shown = status;
            }
            // getNextStartedActivity removes the Intent it returns, so each start is printed once.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                System.out.println("MainActivity opens " + next.getComponent().getShortClassName());
                if (next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                    return;
                }
            }
            if (status.startsWith("Ready")) {
                return;
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }
}
