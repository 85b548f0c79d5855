/*
 * Tests the channel guide model: ParseEPG turns a JSON array of entries into ChannelEPG objects
 * held in epgList, and the lookup methods then find entries by index or by time. When asked,
 * ParseEPG also writes a cache through tv.saver, and a Channel built afresh with the same id reads
 * that cache back in its constructor. All tests share one TVServices per test instance, so
 * whatever one Channel saves is visible to the next Channel built in the same test.
 */
package General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Built on the Robolectric application so its saver has real SharedPreferences in which to
     * keep the per-channel guide cache.
     */
    private final TVServices tv = new TVServices(RuntimeEnvironment.getApplication());

    /**
     * Start and end are put in as decimal strings, and the url is relative. For example,
     * entry("First", 1000, 2000, ...) gives "rec/1000.m3u8", which ParseEPG later prefixes with
     * the host.
     */
    private static JSONObject entry(String name, long start, long end, String avail, String type) throws Exception {
        return new JSONObject().put("name", name).put("start", Long.toString(start)).put("end", Long.toString(end))
                .put("desc", "About " + name).put("url", "rec/" + start + ".m3u8").put("avail", avail).put("type", type);
    }

    /**
     * Three back-to-back entries cover 1000 to 4000 with no gaps. Only the second has a tmid with
     * its season and number, and the third has an empty type.
     */
    private static JSONArray guide() throws Exception {
        return new JSONArray().put(entry("First", 1000, 2000, "true", "News"))
                .put(entry("Second", 2000, 3000, "false", "Drama,Comedy").put("tmid", "EP1").put("season", "2").put("number", "5"))
                .put(entry("Third", 3000, 4000, "true", ""));
    }

    private Channel channel() {
        return new Channel(tv, "5", "Five", "five.png", "general", "5");
    }

    @Test
    public void parseEpgReplacesTheListKeepsItOnFalseAndFailsOnAMissingKey() throws Exception {
        Channel c = channel();
        // The last argument false means no cache is written. The recording URL is the host, a
        // slash and the relative url.
        assertTrue(c.ParseEPG(guide(), "http://host", false));
        List parsed = c.epgList;
        assertEquals(3, parsed.size());
        assertEquals("http://host/rec/1000.m3u8", ((ChannelEPG) parsed.get(0)).recordingUrl);
        assertEquals("EP1", ((ChannelEPG) parsed.get(1)).UniqueID);

        // Boolean.FALSE in place of an array is accepted and returns true. The same list object
        // stays in place, so callers holding epgList see no change.
        assertTrue(c.ParseEPG(Boolean.FALSE, "http://host", false));
        assertSame(parsed, c.epgList);

        // An entry with only a name fails the whole parse. An entry with a tmid but no season also
        // fails. In both cases the list parsed earlier is left as it was.
        assertFalse(c.ParseEPG(new JSONArray().put(new JSONObject().put("name", "x")), "http://host", false));
        assertFalse(c.ParseEPG(new JSONArray().put(entry("No season", 1, 2, "true", "").put("tmid", "EP2")), "http://host", false));
        assertSame(parsed, c.epgList);
        // The type is optional.
        assertTrue(c.ParseEPG(new JSONArray().put(entry("No type", 1, 2, "true", "").put("type", null)), "http://host", false));
        // A null type becomes an empty showtype rather than null.
        assertEquals("", c.GetEPGByIndex(0).showtype);
    }

    @Test
    public void theGuideCacheIsReadBackByANewChannelUntilItExpires() throws Exception {
        Channel c = channel();
        c.liveUrl = "http://host/live/5.m3u8";
        // With the cache flag set, the saved value also carries liveUrl, so the channel built next
        // gets both the guide and the live URL without parsing.
        assertTrue(c.ParseEPG(guide(), "http://host", true));
        Channel again = channel();
        assertEquals(3, again.epgList.size());
        assertEquals(c.liveUrl, again.liveUrl);
        assertEquals("http://host/rec/2000.m3u8", again.GetEPGByIndex(1).recordingUrl);

        // The cache key is "c" plus the channel id. A stored value whose leading number is 1000 is
        // treated as expired, so the new channel ends up with a null epgList.
        tv.saver.SaveData("c5", "1000:http://host~http://host/live/5.m3u8~" + guide());
        assertNull(channel().epgList);
    }

    @Test
    public void lookupsAtEntryBoundariesExcludeTheEnd() throws Exception {
        Channel c = channel();
        c.ParseEPG(guide(), "http://host", false);
        // The end time is exclusive: 1999 lies in the first entry, 2000 starts the second, and
        // 4000 (the last end) lies in none, giving -1.
        assertEquals(0, c.GetIndexforEPG(1999));
        assertEquals(1, c.GetIndexforEPG(2000));
        assertEquals(-1, c.GetIndexforEPG(4000));
        assertEquals("Second", c.GetEPGByShowTime(2000).name);
        // A time past the whole guide still yields the first entry here, unlike GetIndexforEPG,
        // which returns -1.
        assertEquals("First", c.GetEPGByShowTime(9000).name);
        // GetNextProgramGuide gives the next entry's start: 1500 gives 2000. Inside the last
        // entry, 3999 gives that entry's own start, 3000, since no entry follows. A time outside
        // the guide, 9000, comes back unchanged.
        assertEquals(2000, c.GetNextProgramGuide(1500));
        assertEquals(3000, c.GetNextProgramGuide(3999));
        assertEquals(9000, c.GetNextProgramGuide(9000));
        // GetPrevProgramGuide gives 1000 both at the exact start of Second (2000) and inside First
        // (1999).
        assertEquals(1000, c.GetPrevProgramGuide(2000));
        assertEquals(1000, c.GetPrevProgramGuide(1999));
        assertNull(c.findProgramGuide(4000));
        // A channel that has never parsed a guide answers -1 instead of failing on its null list.
        assertEquals(-1, channel().GetIndexforEPG(1500));
        // No guide yet, or an empty one: no entry.
        assertNull(channel().findProgramGuide(1500));
        // An empty array parses to an empty list, and time lookups on it return null.
        c.ParseEPG(new JSONArray(), "http://host", false);
        assertNull(c.GetEPGByShowTime(1500));
    }

    @Test
    public void formattedStringsAvailabilityAndRepeats() throws Exception {
        String longName = "A Name Of More Than Twenty-Five Characters";
        // The arguments are name, start, end, description, types, relative url, avail, host,
        // channel number, tmid, season and episode number. Any avail other than "false" seems to
        // count as available, since "yes" does here.
        ChannelEPG e = new ChannelEPG(longName, "1000", "2000", "Plot", "Drama,Comedy", "r.m3u8", "yes", "http://h", 5, "", "", "");
        assertEquals(longName.substring(0, 25), e.name);
        assertEquals(longName, e.fullname);
        assertEquals(longName.substring(0, 23), e.GetShortName());
        assertTrue(e.availB);
        // Commas in the type become spaces inside brackets, each type with a leading space, before
        // the description.
        assertEquals("[ Drama Comedy] Plot", e.GetEPGDescFull());
        assertTrue(e.formattedEPG.endsWith(" " + longName));

        Channel c = channel();
        c.ParseEPG(guide(), "http://host", false);
        // avail "false" clears availB, and the display string of an unavailable entry is empty.
        // Available ones read as cnum, "-", channel name, ":" and the show name.
        assertFalse(c.GetEPGByIndex(1).availB);
        assertEquals("", c.GetDisplayString(1));
        assertEquals("5-Five:Third", c.GetDisplayString(2));
        // This is expected to be true for this guide, in which two of the three entries are
        // available.
        assertTrue(c.isOnDemandAvailable());

        List<ChannelEPG> shows = new ArrayList<ChannelEPG>();
        shows.add(e);
        // A show counts as repeated when the list holds one with the same name and neither has a
        // tmid. A tmid (EP9) or a different name makes it new, even at a different time.
        assertTrue(ChannelEPG.IsRepeated(new ChannelEPG(longName, "5000", "6000", "", "", "r", "true", "h", 5, "", "", ""), shows));
        assertFalse(ChannelEPG.IsRepeated(new ChannelEPG(longName, "5000", "6000", "", "", "r", "true", "h", 5, "EP9", "1", "2"), shows));
        assertFalse(ChannelEPG.IsRepeated(new ChannelEPG("Other", "5000", "6000", "", "", "r", "true", "h", 5, "", "", ""), shows));
    }
}
