/*
 * Robolectric tests of the recording screens reached from a signed-in MainActivity: the on-demand
 * grid, the PVR episode list and the PVR settings list. Each test takes the shared TVServices from
 * MainActivity.GetTvServices(), opens a screen by a click, and compares the rows of its adapter
 * with counts and fields read from that same TVServices state. It then clicks a row and checks the
 * Intent before opening PlayerActivity with it. Expected totals are derived at run time, so the
 * tests follow whatever the back-end returns.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import General.Channel;
import General.ChannelEPG;
import General.OnDemand;
import General.PVRecordings;
import General.TVServices;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * Builds the cell's view from the adapter with no recycled view, so it also reads positions
     * not laid out on screen; it throws ClassCastException if the view is not a TextView.
     */
    private static String cell(AdapterView<ListAdapter> view, int position) {
        return ((TextView) view.getAdapter().getView(position, null, view)).getText().toString();
    }

    /**
     * The click reaches the list's item-click listener with a null view and the position as id;
     * the result is the Intent that App.waitForScreen gives for the PlayerActivity start.
     */
    private static Intent clickItem(android.app.Activity screen, AdapterView<?> view, int position) throws Exception {
        view.performItemClick(null, position, position);
        return App.waitForScreen(screen, PlayerActivity.class);
    }

    /**
     * Only the AdapterView part of the cast is checked at run time, not the ListAdapter type
     * argument, hence the suppression; an unknown id gives null.
     */
    @SuppressWarnings("unchecked")
    private static AdapterView<ListAdapter> list(android.app.Activity screen, int id) {
        return (AdapterView<ListAdapter>) screen.findViewById(id);
    }

    @Test
    public void onDemandGridThenACategoryAndItsShowPlays() throws Exception {
        RecordingsMain grid = App.click(App.signedIn(), R.id.shows, RecordingsMain.class);
        TVServices tv = MainActivity.GetTvServices();
        AdapterView<ListAdapter> cells = list(grid, R.id.gridview);
        // Channels with playable past entries first, then the on-demand categories.
        List<Integer> channels = tv.GetListOnDemandChannels();
        // The grid holds the channels first and the categories after them, so with these two
        // channels a category's cell is 2 plus its index in GetListCategories.
        assertEquals(2, channels.size());
        List<String> categories = tv.GetListCategories();
        assertEquals(channels.size() + categories.size(), cells.getAdapter().getCount());
        Channel first = tv.GetChannel(channels.get(0));
        assertEquals(first.cnum_string + "\n" + first.name, cell(cells, 0));
        assertEquals("Animation", cell(cells, channels.size()));
        // Moving the selection to the next cell moves the highlight there.
        cells.setSelection(1);
        // The selected cell's text turns black while the others stay white; this is polled with
        // App.waitFor rather than asserted at once.
        App.waitFor("the highlight", () -> ((TextView) cells.getChildAt(1)).getCurrentTextColor() == android.graphics.Color.BLACK);
        assertEquals(android.graphics.Color.WHITE, ((TextView) cells.getChildAt(0)).getCurrentTextColor());

        // Worked example: if Drama is the third category, indexOf gives 2 and the cell clicked is
        // 2 + 2 = 4.
        int drama = channels.size() + categories.indexOf("Drama");
        cells.performItemClick(null, drama, drama);
        Intent open = App.waitForScreen(grid, ListRecordings.class);
        assertEquals("Drama", open.getStringExtra("category"));
        ListRecordings shows = App.open(ListRecordings.class, open);
        AdapterView<ListAdapter> items = list(shows, R.id.mainlist);
        assertEquals(3, items.getAdapter().getCount());
        OnDemand.OnDemandItem item = (OnDemand.OnDemandItem) items.getAdapter().getItem(0);
        assertTrue(item.name.endsWith("P1"));

        Intent play = clickItem(shows, items, 0);
        // On-demand play URLs use the first server only: its link, its token as a query parameter,
        // then the item's TMSId.
        String server = tv.listServers.get(0).ServerLink + "?token=" + tv.listServers.get(0).token;
        assertEquals(server + "&tmsid=" + item.TMSId, play.getData().toString());
        assertEquals(item.name, play.getStringExtra("DISPLAYINFO"));
        App.playing(App.open(PlayerActivity.class, play));
    }

    @Test
    public void everyEndedEntryOfAChannelNewestFirstAndOnePlays() throws Exception {
        RecordingsMain grid = App.click(App.signedIn(), R.id.shows, RecordingsMain.class);
        TVServices tv = MainActivity.GetTvServices();
        // Cell 0 is the first on-demand channel; it opens the same list screen with the
        // ListEPGOnDemand category and the channel number as extras.
        list(grid, R.id.gridview).performItemClick(null, 0, 0);
        Intent open = App.waitForScreen(grid, ListRecordings.class);
        assertEquals("ListEPGOnDemand", open.getStringExtra("category"));
        Channel channel = tv.GetChannel(open.getIntExtra("channel", 0));
        ListRecordings entries = App.open(ListRecordings.class, open);
        AdapterView<ListAdapter> items = list(entries, R.id.mainlist);

        // endT is compared in seconds since the epoch, hence the division; an entry ending exactly
        // now is not counted as ended.
        long now = System.currentTimeMillis() / 1000;
        int ended = 0;
        for (Object e : channel.epgList) {
            ended += ((ChannelEPG) e).endT < now ? 1 : 0;
        }
        assertEquals(ended, items.getAdapter().getCount());
        ChannelEPG newest = (ChannelEPG) items.getAdapter().getItem(0);
        ChannelEPG oldest = (ChannelEPG) items.getAdapter().getItem(ended - 1);
        // Newest first: row 0 must start after the last row, and the last row must be the
        // channel's first EPG entry.
        assertTrue(newest.startT > oldest.startT);
        assertEquals(channel.epgList.get(0), oldest);

        Intent play = clickItem(entries, items, 0);
        assertEquals(newest.recordingUrl, play.getData().toString());
        assertFalse(play.getBooleanExtra("livecontent", true));
        // A recording is a whole playlist: the player knows its length and can seek in it.
        android.widget.MediaController.MediaPlayerControl control = App.playing(App.open(PlayerActivity.class, play)).getPlayerControl();
        // Example: an entry from startT 1000 to endT 2800 lasts 1800 s, so the player must report
        // 1,800,000 ms.
        assertEquals((newest.endT - newest.startT) * 1000, control.getDuration());
        assertTrue(control.canSeekForward());
    }

    @Test
    public void recordedShowsListEachEpisodeAndOnePlays() throws Exception {
        MainActivity main = App.signedIn();
        TVServices tv = MainActivity.GetTvServices();
        // The PVR fetch that the poll started when the app became ready.
        App.backgroundDone();
        ListRecordings recorded = App.click(main, R.id.pvrshows, ListRecordings.class);
        AdapterView<ListAdapter> items = list(recorded, R.id.mainlist);
        int episodes = 0;
        for (PVRecordings pvr : tv.GetPVRRecordings()) {
            episodes += pvr.listRecordings == null ? 0 : pvr.listRecordings.size();
        }
        assertTrue(episodes > 1);
        assertEquals(episodes, items.getAdapter().getCount());
        PVRecordings series = tv.GetPVRRecordings().get(0);
        // Rows are episodes, not shows; the first row's label is the first show's name after the
        // prefix 1.1 and a space.
        assertEquals("1.1 " + series.show, ((ListRecordings.PVRec) items.getAdapter().getItem(0)).show);

        Intent play = clickItem(recorded, items, 0);
        assertEquals(tv.GetServerLink(series.cid) + "&tmsid=" + series.listRecordings.get(0), play.getData().toString());
        App.playing(App.open(PlayerActivity.class, play));
    }

    @Test
    public void pvrSettingsListTheRecordingsAndDeleteOne() throws Exception {
        MainActivity main = App.signedIn();
        TVServices tv = MainActivity.GetTvServices();
        Channel channel = tv.listChannels.get(0);
        long start = System.currentTimeMillis() / 1000 + 86400;
        tv.AddRecording(channel.cid, start, start + 1800, "To delete", 0);
        App.waitFor("the new recording", () -> tv.RecordingStatus == 3);

        ListRecordings settings = App.click(main, R.id.apps, ListRecordings.class);
        ListView items = (ListView) settings.findViewById(R.id.mainlist);
        int count = tv.GetPVRRecordings().size();
        // count already includes the new recording; row 0 is the configure entry, so the new one,
        // added last, sits at row count, labelled 3. To delete when count is 3.
        assertEquals(count + 1, items.getAdapter().getCount());
        assertEquals("Configure Recording ... ", items.getAdapter().getItem(0));
        ListRecordings.PVRec last = (ListRecordings.PVRec) items.getAdapter().getItem(count);
        assertEquals(count + ". To delete", last.show);

        // The remote's DOWN key moves the highlight to the new recording.
        for (int i = 0; i < 2 * count + 2 && items.getSelectedItemPosition() != count; i++) {
            settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        assertEquals(count, items.getSelectedItemPosition());
        // Releasing LEFT on the selected row asks in an AlertDialog whether to delete it; the
        // positive button confirms.
        settings.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().endsWith("Delete Recording ?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the list to close", settings::isFinishing);
        App.waitFor("the deletion", () -> tv.GetPVRRecordings().size() == count - 1);
        // The back-end no longer has it: a new sign-in lists the others only.
        tv.LoginRequest();
        assertEquals(count - 1, tv.GetPVRRecordings().size());
        for (PVRecordings pvr : tv.GetPVRRecordings()) {
            assertFalse(pvr.show.equals("To delete"));
        }
    }
}
