/*
 * Tests Server's derived on-demand link, its guide cache, which is stored under the server id and
 * carries a leading number that marks it fresh or expired, and ServerHasChannel, which looks
 * channels up in orderChannels.
 */
package General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Test
    public void theGuideCacheIsReadWhileFreshAndKnownChannels() {
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        Server s = new Server(tv, "3", "https://host", "Main", "key", "live", "7001", "viewer", false);
        // The https URL is turned into an http link, with the "live" argument and OnDemand.php as
        // the path.
        assertEquals("http://host/live/OnDemand.php", s.ServerLink);
        // A cache written just now reads back unchanged.
        s.SaveEPGCache("{\"chan\":[]}");
        assertEquals("{\"chan\":[]}", s.GetEPGCache());
        // Writing the id key directly with a leading 1000 makes the entry count as expired, so
        // GetEPGCache returns null.
        tv.saver.SaveData("3", "1000:{\"chan\":[]}");
        assertNull(s.GetEPGCache());

        // Before orderChannels is set, no channel is known.
        assertFalse(s.ServerHasChannel(5));
        s.orderChannels = new ArrayList();
        s.orderChannels.add(5);
        s.orderChannels.add(6);
        assertTrue(s.ServerHasChannel(6));
        assertFalse(s.ServerHasChannel(7));
    }
}
