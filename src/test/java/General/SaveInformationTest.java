/*
 * Tests SaveInformation, which keeps each named value in its own SharedPreferences file, not as
 * plain text, and keeps user options in the shared "channellist" preferences. A new instance sees
 * these values only after loadData. The second test clears those preferences and changes the
 * platform ANDROID_ID to show that the id written on a first run differs per device.
 */
package General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveInformationTest {

    @Test
    public void dataIsStoredEncryptedAndOptionsAreKept() {
        Context app = RuntimeEnvironment.getApplication();
        SaveInformation saver = new SaveInformation();
        saver.loadData(app);
        saver.SaveData("note", "plain text");
        assertEquals("plain text", saver.GetData("note"));
        // The file named after the key holds the stored form under "data". It must be non-empty
        // and must not contain the plain text.
        String stored = app.getSharedPreferences("note", Context.MODE_PRIVATE).getString("data", "");
        assertFalse(stored.isEmpty() || stored.contains("plain"));
        // A key never saved reads back as null.
        assertNull(saver.GetData("missing"));

        saver.SaveUserPass("viewer", "secret");
        saver.SaveDisplayOptions("large");
        saver.SaveLastSelectedChannel(102);
        // A fresh instance picks up the credentials, display option and last channel only once
        // loadData has run.
        SaveInformation next = new SaveInformation();
        next.loadData(app);
        assertEquals("viewer", next.cachedUsername);
        assertEquals("secret", next.cachedPassword);
        assertEquals("large", next.DisplayOptions);
        assertEquals(102, next.LastChannel);
    }

    @Test
    public void eachDeviceSavesItsOwnIdOnTheFirstRun() {
        Context app = RuntimeEnvironment.getApplication();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Clearing the preferences makes each pass a first run. Setting ANDROID_ID then gives
            // each pass a different device.
            app.getSharedPreferences("channellist", Context.MODE_PRIVATE).edit().clear().commit();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + i);
            SaveInformation saver = new SaveInformation();
            saver.loadData(app);
            // A first run writes a non-empty "andy" entry, and the display options start empty.
            assertFalse(app.getSharedPreferences("channellist", Context.MODE_PRIVATE).getString("andy", "").isEmpty());
            assertEquals("", saver.DisplayOptions);
            ids[i] = saver.android_id;
        }
        // The two runs must save different ids, so the saved id depends on the device.
        assertNotEquals(ids[0], ids[1]);
    }
}
