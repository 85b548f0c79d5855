/*
 * Tests the on-demand catalogue against the stub back-end. The order of the steps matters:
 * credentials are saved and loaded, the test signs in and loads the guide so channels are known,
 * and only then does OnDemand fetch the first server's list. It then checks that a second fetch
 * merges into existing items, that categories come out sorted, and that part numbers order the
 * shows.
 */
package General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Against the stub back-end's on-demand list. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {

    @Test
    public void updatesSortsAndGroupsTheShows() throws Exception {
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        // Credentials must be stored and then loaded into the saver before LoginRequest can use
        // them.
        tv.saver.SaveUserPass("viewer", "surf2026");
        tv.saver.loadData(tv.ctx);
        tv.LoginRequest();
        // The guide must be loaded first, since UpdateOnDemand drops items whose channel is not in
        // the loaded list.
        tv.UpdateEPG(true);
        Server server = tv.listServers.get(0);
        OnDemand od = new OnDemand(tv);
        assertTrue(od.UpdateOnDemand(server));
        // An item whose channel is unknown is skipped; a known TMSId is kept as it is.
        assertFalse(od.TMIDExists("OD5999"));
        // Changing an existing item and then fetching again shows that the refresh keeps the
        // existing object instead of replacing it.
        od.GetShowInfo("OD5001").desc = "kept";
        assertTrue(od.UpdateOnDemand(server));
        assertEquals("kept", od.GetShowInfo("OD5001").desc);

        // Categories come out in alphabetical order, each listed once.
        assertEquals(Arrays.asList("Animation", "Documentary", "Drama", "History", "Kids", "Movies"), od.GetListOfCategories());
        List shows = od.GetListOfShows("Drama");
        String[] names = new String[shows.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((OnDemand.OnDemandItem) shows.get(i)).name;
        }
        // Parts sort beside each other, before a title that plain order would put between them.
        assertEquals(Arrays.asList("Harbour Lights P1", "Harbour Lights P2", "Harbour Lights Again"), Arrays.asList(names));
        // Only one show is filed under Kids in the stub's list.
        assertEquals(1, od.GetListOfShows("Kids").size());
    }
}
