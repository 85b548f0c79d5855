/*
 * Tests the PVR form ConfigurePVR, reached from MainActivity's apps entry through the first row of
 * ListRecordings. A valid series request is traced through TVServices.RecordingStatus, the PVR
 * list, the settings list, the guide's one-time alert and a new sign-in. Invalid input is shown to
 * stay on the form with an error and no side effects.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import General.Channel;
import General.ChannelEPG;
import General.PVRecordings;
import General.TVServices;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigurePVRTest {

    private static ConfigurePVR openForm(MainActivity main) throws Exception {
        // The first row of the recordings list opens the form and finishes the list screen.
        ListRecordings settings = App.click(main, R.id.apps, ListRecordings.class);
        ((ListView) settings.findViewById(R.id.mainlist)).performItemClick(null, 0, 0);
        // The list is expected to finish as soon as the form is requested.
        assertTrue(settings.isFinishing());
        return App.open(ConfigurePVR.class, App.waitForScreen(settings, ConfigurePVR.class));
    }

    private static void type(ConfigurePVR form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void aTypedSeriesRecordingIsStoredListedAndReported() throws Exception {
        MainActivity main = App.signedIn();
        TVServices tv = MainActivity.GetTvServices();
        Channel channel = tv.listChannels.get(1);
        ConfigurePVR form = openForm(main);
        // Only channel, keep count and series are filled in, so the start date and time keep the
        // form's defaults.
        type(form, R.id.channel, channel.cnum_string);
        type(form, R.id.keep, "3");
        ((CheckBox) form.findViewById(R.id.series)).setChecked(true);
        // A valid record request is expected to close the form.
        form.findViewById(R.id.record).performClick();
        assertTrue(form.isFinishing());
        // Status 3 marks the scheduled recording. The guide resets it to 0 once it has shown its
        // alert.
        App.waitFor("the recording", () -> tv.RecordingStatus == 3);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The form's default date and time are parsed in the device zone and divided by 1000 to
        // give epoch seconds, the unit of startepoch and findProgramGuide.
        long start = format.parse(((EditText) form.findViewById(R.id.start_date)).getText() + " "
                + ((EditText) form.findViewById(R.id.start_time)).getText()).getTime() / 1000;
        // The new recording is expected to be appended at the end of the list.
        PVRecordings added = tv.GetPVRRecordings().get(tv.GetPVRRecordings().size() - 1);
        ChannelEPG airing = channel.findProgramGuide(start);
        assertEquals(airing.fullname, added.show);
        assertEquals(channel.cid, added.cid);
        assertEquals(start, added.startepoch);
        // The end is fixed at half an hour after the start: start plus 1800 seconds.
        assertEquals(start + 1800, added.endepoch);
        assertTrue(added.IsSeries);
        // The series box alone gives interval 0, and the typed keep count 3 becomes maxBeforeRoll.
        assertEquals(0, added.repeatInterval);
        assertEquals(3, added.maxBeforeRoll);

        // The PVR settings list shows it, and the back-end keeps it for the next sign-in.
        ListRecordings settings = App.click(main, R.id.apps, ListRecordings.class);
        ListView items = (ListView) settings.findViewById(R.id.mainlist);
        // The last row of the adapter is the recording just added.
        ListRecordings.PVRec row = (ListRecordings.PVRec) items.getAdapter().getItem(items.getAdapter().getCount() - 1);
        assertTrue(row.show.endsWith(airing.fullname));
        assertTrue(row.desc.contains("Series Recording"));

        // The guide reports the outcome once.
        App.click(main, R.id.livetv, MainChannelList.class);
        // Opening the guide shows the alert and clears the status, so the outcome is reported
        // once.
        App.waitFor("the guide's alert", () -> tv.RecordingStatus == 0);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(App.allText(alert.getWindow().getDecorView()).contains("the show is scheduled for recording"));

        int count = tv.GetPVRRecordings().size();
        // A new sign-in reloads the list from the back-end, and the unchanged count shows the
        // recording is kept without being added twice.
        tv.LoginRequest();
        assertEquals(count, tv.GetPVRRecordings().size());
    }

    @Test
    public void anUnknownChannelOrTimeIsRefusedOnTheForm() throws Exception {
        MainActivity main = App.signedIn();
        TVServices tv = MainActivity.GetTvServices();
        int count = tv.GetPVRRecordings().size();
        ConfigurePVR form = openForm(main);
        type(form, R.id.channel, "999");
        form.findViewById(R.id.record).performClick();
        // Channel 999 does not exist, so the form shows an error naming the channel.
        assertEquals("No channel 999", ((TextView) form.findViewById(R.id.message)).getText().toString());

        type(form, R.id.channel, tv.listChannels.get(0).cnum_string);
        // An impossible time is refused with a message that begins "Cannot read".
        type(form, R.id.start_time, "25:70");
        form.findViewById(R.id.record).performClick();
        assertTrue(((TextView) form.findViewById(R.id.message)).getText().toString().startsWith("Cannot read"));
        // After a refusal the form stays open, RecordingStatus stays 0 and the list is unchanged.
        assertFalse(form.isFinishing());
        assertEquals(0, tv.RecordingStatus);
        assertEquals(count, tv.GetPVRRecordings().size());
    }
}
