/*
 * Checks the periodic refresh that MainActivity drives. Each of TVServices' three deadlines
 * (on-demand token, sign-in plus guide, PVR list) is set to just before now. The test then waits
 * for the matching fetch to run again and for the deadline to move past now, which shows that the
 * refresh reschedules itself.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import General.Channel;
import General.PVRecordings;
import General.Server;
import General.TVServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    @Test
    public void passedDeadlinesRerunTheirFetches() throws Exception {
        App.signedIn();
        TVServices tv = MainActivity.GetTvServices();
        Server server = tv.listServers.get(0);
        PVRecordings series = tv.GetPVRRecordings().get(0);
        // Waiting for queued background work lets the first series load its episodes before the
        // deadlines are changed.
        App.backgroundDone();
        assertTrue(series.listRecordings.size() > 0);

        // Deadlines are in milliseconds, as onCreate sets them.
        String token = server.token;
        Channel channel = tv.listChannels.get(0);
        long now = System.currentTimeMillis();
        // One millisecond in the past is enough to count as expired on the next check.
        tv.lastUpdateTokens = now - 1;
        App.waitFor("a new on-demand token", () -> !token.equals(server.token));
        assertTrue(tv.lastUpdateTokens > now);

        // A fresh sign-in rebuilds the channel objects, so the wait looks for a different Channel
        // at index 0 that already has a guide.
        tv.lastUpdate = now - 1;
        App.waitFor("a new sign-in and guide", () -> tv.listChannels.get(0) != channel
                && tv.listChannels.get(0).epgList != null);
        assertTrue(tv.lastUpdate > now);

        // Clearing the episodes first means that finding them again proves the PVR fetch really
        // ran.
        series.ClearRecordings();
        tv.timeToUpdatePVR = now - 1;
        App.waitFor("the PVR fetch", () -> tv.timeToUpdatePVR > now);
        PVRecordings fetched = tv.GetPVRRecordings().get(0);
        App.waitFor("its episodes", () -> fetched.listRecordings != null && fetched.listRecordings.size() > 0);
        // The channel list captured before is still not the one in place after the PVR refresh.
        assertNotSame(channel, tv.listChannels.get(0));
    }
}
