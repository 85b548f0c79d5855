/*
 * Plain JUnit checks, without Robolectric, of Sentence's channel-number parsing and case-blind
 * word search, and of Category's ordering by name.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import General.Category;

import org.junit.Test;

public class SentenceTest {

    @Test
    public void channelNumbersAndCaseBlindWordSearch() {
        Sentence s = new Sentence();
        // -1 marks a word FindMatchingInt does not match, as for 12.
        assertEquals(7, s.FindMatchingInt("7"));
        assertEquals(-1, s.FindMatchingInt("12"));
        s.Init(new String[] {"42"});
        assertEquals(42, s.IsChannelNumber());
        // The number is the last word's alone, on a second Init too.
        s.Init(new String[] {"1", "7"});
        assertEquals(7, s.IsChannelNumber());
        s = new Sentence();
        s.Init(new String[] {"News", "Tonight"});
        // With no number word the result is 0 and search turns on; one query word matching a
        // sentence word in any case is enough, while tonights does not match Tonight.
        assertEquals(0, s.IsChannelNumber());
        assertTrue(s.searchIsOn());
        assertTrue(s.Search("TONIGHT"));
        assertTrue(s.Search("late news"));
        assertFalse(s.Search("tonights"));
        // After Clear, Search fails even for a word that matched before.
        s.Clear();
        assertFalse(s.searchIsOn());
        assertFalse(s.Search("news"));
    }

    @Test
    public void categoriesCompareByName() {
        Category a = new Category();
        a.name = "Drama";
        Category b = new Category();
        b.name = "News";
        assertTrue(a.compare(a, b) < 0);
        assertTrue(a.compare(b, a) > 0);
        assertEquals(0, a.compare(a, a));
    }
}
