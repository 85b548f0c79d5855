/*
 * Tests how PVRecordings unpacks its numeric string arguments, with the options word split into a
 * series flag, a repeat interval and a keep count, and how match compares a channel and a start
 * time.
 */
package General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PVRecordingsTest {

    private static PVRecordings recording(int options) {
        return new PVRecordings("7", "101", "1000", "2800", "Show", Integer.toString(options));
    }

    @Test
    public void optionsUnpackSeriesIntervalAndNumberToKeep() {
        // (1 << 24) | (1 << 8) | 5 is 16777477. Bit 24 sets the series flag, the field from bit 8
        // up gives a repeat interval of 1, and the low bits give a keep count of 5.
        PVRecordings daily = recording((1 << 24) | (1 << 8) | 5);
        assertTrue(daily.IsSeries);
        assertEquals(1, daily.repeatInterval);
        assertEquals(5, daily.maxBeforeRoll);
        assertEquals(7, daily.recordId);
        assertEquals(101, daily.cid);
        // match compares the channel id and the start time as strings, so the end time, 2800, does
        // not match.
        assertTrue(daily.match("101", "1000"));
        assertFalse(daily.match("101", "2800"));

        // Options of 4 give a single recording that keeps 4, with interval 0.
        PVRecordings single = recording(4);
        assertFalse(single.IsSeries);
        assertEquals(0, single.repeatInterval);
        assertEquals(4, single.maxBeforeRoll);

        // Both zero and negative options turn recording off, with no series and no shows kept.
        for (int none : new int[] {0, -1}) {
            PVRecordings off = recording(none);
            assertFalse(off.IsSeries);
            assertFalse(off.record_series);
            assertEquals(0, off.max_shows);
        }
    }
}
