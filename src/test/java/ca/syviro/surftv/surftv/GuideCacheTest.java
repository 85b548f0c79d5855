/*
 * Checks that sign-in delivers channels whose live URLs and guides come from the first server.
 * When that server cannot be reached, UpdateEPG is expected to fall back to the server's guide
 * cache and still reach TV_READY, and a Channel rebuilt with the same id reloads its own cached
 * guide and live URL.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import General.Channel;
import General.ChannelEPG;
import General.Server;
import General.TVServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideCacheTest {

    @Test
    public void theGuideReachesTheChannelsAndComesBackFromTheCache() throws Exception {
        App.signedIn();
        TVServices tv = MainActivity.GetTvServices();
        Server server = tv.listServers.get(0);
        // Guide times are epoch seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        for (Channel c : tv.listChannels) {
            assertTrue(server.ServerHasChannel(c.cid));
            // Each live URL is the server URL switched to http, then /live/, the channel id and
            // /index.m3u8.
            assertEquals(server.ServerUrl.replace("https://", "http://") + "/live/" + c.cid + "/index.m3u8", c.liveUrl);
        }
        Channel news = tv.listChannels.get(0);
        ChannelEPG airing = news.GetEPGByIndex(news.GetIndexforEPG(now));
        assertTrue(airing.duringTime(now));
        // An index above 0 shows that the guide holds entries before the show now airing.
        assertTrue(news.GetIndexforEPG(now) > 0);
        // A channel whose guide is false keeps none.
        assertNull(tv.listChannels.get(3).epgList);

        // The back-end can't be reached: the guide comes from the server's cache ...
        server.ServerUrl = server.ServerUrl + ":1";
        // With the back-end out of reach, the refresh still ends ready and serves the same show
        // from the cache, while the on-demand token request fails.
        tv.UpdateEPG(true);
        assertEquals(TVServices.TV_READY, tv.GetState());
        assertEquals(airing.fullname, news.GetEPGByShowTime(now).fullname);
        assertFalse(server.GetOnDemandToken());

        // ... and each channel reloads its own when it is made again.
        Channel again = new Channel(tv, Integer.toString(news.cid), news.name, news.logo, "news", news.cnum_string);
        assertEquals(news.epgList.size(), again.epgList.size());
        assertEquals(news.liveUrl, again.liveUrl);
    }
}
