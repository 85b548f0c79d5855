/*
 * Tests the live guide screen MainChannelList, reached from a signed-in MainActivity with data
 * from the stub back-end. It covers the half-hour header and the programme rows, and the selection
 * details and preview player with its track menus. It also covers paging by programme, the
 * ten-minute header tick and its status loop across pause, resume and destroy, typed channel
 * numbers and MENU commands. Finally it covers launching PlayerActivity from rows, keys and logos,
 * and the Retry path when a stream gives no answer. Simulated time advances only inside
 * App.waitFor, so timers in the screen fire only there.
 */
package ca.syviro.surftv.surftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import General.Channel;
import General.ChannelEPG;
import General.TVServices;
import Player.DemoPlayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainChannelListTest {

    /**
     * Reads a TextView's text from any view root, such as a list row built outside the screen.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the window's decor view, so views outside the content area are found too.
     */
    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Formats epoch seconds, multiplied by 1000, as short day name, day of month, 12-hour time and
     * AM/PM in the US locale, which must match the guide's own header.
     */
    private static String header(long seconds) {
        return new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US).format(new Date(seconds * 1000));
    }

    @Test
    public void guideShowsRowsHeaderDetailsPreviewAndLogos() throws Exception {
        MainChannelList guide = App.click(App.signedIn(), R.id.livetv, MainChannelList.class);
        TVServices tv = MainActivity.GetTvServices();
        ListView list = (ListView) guide.findViewById(R.id.mainlist);
        // The list is expected to have one row per channel.
        assertEquals(tv.listChannels.size(), list.getAdapter().getCount());

        long now = System.currentTimeMillis() / 1000;
        // The header starts at the half hour at or before now: for a now of 5500, 5500 - 5500 %
        // 1800 = 5400. The seventh cell, ondem_6, is six half-hour steps or three hours later.
        long start = now - now % 1800;
        assertEquals(header(start), text(guide, R.id.ondem_0));
        assertEquals(header(start + 3 * 3600), text(guide, R.id.ondem_6));

        // The first row: channel number, then the programmes from the guide's start on.
        Channel first = tv.listChannels.get(0);
        // A row built through the adapter without a recycled view shows what the list would
        // display.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.cnum_string, text(row, R.id.channel));
        // The first button holds the short name of the programme airing at the guide's start time.
        ChannelEPG airing = first.GetEPGByIndex(first.GetIndexforEPG(start));
        assertEquals(airing.GetShortName(), text(row, R.id.button1));
        int shown = 0;
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8}) {
            shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // All eight programme buttons in the first row are expected to be visible.
        assertEquals(8, shown);

        // The selection panel shows the highlighted channel as number, " - " and name, with the
        // bracketed full description below.
        assertEquals(first.cnum + " - " + first.name, text(guide, R.id.txtChannelSelected));
        assertEquals(airing.GetEPGDescFull(), text(guide, R.id.txtDescSelected));
        // The logo loads later, so the test waits for the looper instead of checking at once.
        App.waitFor("the logo", () -> guide.findViewById(R.id.imgselected).getVisibility() == View.VISIBLE);

        // The preview plays the highlighted channel's live stream, whose variants are its tracks.
        DemoPlayer preview = App.playing(guide);
        // The stub's live playlist offers two video variants. The first is 1280 wide at 2,500,000
        // bits per second.
        assertEquals(2, preview.getTrackCount(DemoPlayer.TYPE_VIDEO));
        assertEquals(1280, preview.getTrackFormat(DemoPlayer.TYPE_VIDEO, 0).width);
        assertEquals(2500000, preview.getTrackFormat(DemoPlayer.TYPE_VIDEO, 0).bitrate);

        // Its tracks show the Video, Audio and Text controls.
        for (int id : new int[] {R.id.video_controls, R.id.audio_controls, R.id.text_controls}) {
            assertEquals(View.VISIBLE, guide.findViewById(id).getVisibility());
        }
        // The Audio popup lists both languages and "Play in background"; with that checked, the
        // guide's pause keeps the player, in the background.
        guide.findViewById(R.id.audio_controls).performClick();
        // The shadow keeps the most recent popup, which is the one the Audio button just opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(menu.getItem(i).getTitle()).append('|');
        }
        assertTrue(items.toString(), items.indexOf("Play in background|") >= 0
                && items.indexOf("|en,") > 0 && items.indexOf("|fr,") > 0);
        // Clicking the item with id 0 through the popup's own listener checks the background
        // option. onPause is then called directly on the guide.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(0));
        guide.onPause();
        assertEquals(preview, App.field(guide, "player"));
        assertEquals(DemoPlayer.STATE_READY, preview.getPlaybackState());
        // In the background the same player stays ready with its video track disabled.
        assertEquals(DemoPlayer.TRACK_DISABLED, preview.getSelectedTrack(DemoPlayer.TYPE_VIDEO));
    }

    @Test
    public void pagingMovesTheGuideByProgrammes() throws Exception {
        MainChannelList guide = App.click(App.signedIn(), R.id.livetv, MainChannelList.class);
        Channel first = MainActivity.GetTvServices().listChannels.get(0);
        // The guide's start time is read by reflection as a Long, in epoch seconds.
        long start = App.<Long>field(guide, "programGuideStartTime");

        // The right button moves the start to the next programme boundary of the first channel,
        // not by a fixed step.
        guide.findViewById(R.id.right).performClick();
        long next = first.GetNextProgramGuide(start);
        assertTrue(next > start);
        assertEquals(header(next), text(guide, R.id.ondem_0));

        // Each DPAD_LEFT key-up moves one programme back, so two presses equal two
        // GetPrevProgramGuide steps from the paged time.
        guide.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        guide.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(first.GetPrevProgramGuide(first.GetPrevProgramGuide(next)), (long) App.<Long>field(guide, "programGuideStartTime"));
        // The left button moves further back, to before the original start.
        guide.findViewById(R.id.left).performClick();
        assertTrue(App.<Long>field(guide, "programGuideStartTime") < start);
    }

    @Test
    public void tenMinuteTickStartsTheHeaderOnTheHalfHour() throws Exception {
        MainChannelList guide = App.click(App.signedIn(), R.id.livetv, MainChannelList.class);
        guide.findViewById(R.id.right).performClick();
        // The ten-minute deadline has passed: the next tick lays the header out from now.
        java.lang.reflect.Field deadline = MainChannelList.class.getDeclaredField("header_date_timeout");
        deadline.setAccessible(true);
        deadline.setLong(guide, 0);
        // The wait also gives the tick time to lay out the header again from the current time,
        // dropping the earlier paging.
        App.waitFor("the tick", () -> deadline.getLong(guide) > 0);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(header(now - now % 1800), text(guide, R.id.ondem_0));
        // After the tick the start time is a multiple of 1800 seconds.
        assertEquals(0, App.<Long>field(guide, "programGuideStartTime") % 1800);

        // One status loop runs after a pause and resume, and none after destroy.
        guide.onPause();
        guide.onResume();
        // Exactly one queued message runs the status checker after resume, and destroy removes it.
        assertEquals(1, pending(guide.mStatusChecker));
        guide.onDestroy();
        assertEquals(0, pending(guide.mStatusChecker));
    }

    /** How many times the runnable waits in the main thread's queue. */
    private static int pending(Runnable r) throws Exception {
        int count = 0;
        // Walks the main looper's pending messages through the private fields mMessages and next,
        // and counts those whose callback is the given runnable.
        for (android.os.Message m = App.field(android.os.Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = App.field(m, "next")) {
            count += m.getCallback() == r ? 1 : 0;
        }
        return count;
    }

    @Test
    public void typedNumbersAndMenuCommands() throws Exception {
        MainChannelList guide = App.click(App.signedIn(), R.id.livetv, MainChannelList.class);
        TVServices tv = MainActivity.GetTvServices();
        // isInteger accepts a leading minus sign with digits, and rejects a lone minus, an empty
        // string and trailing letters.
        assertTrue(MainChannelList.isInteger("-5"));
        assertFalse(MainChannelList.isInteger("-"));
        assertFalse(MainChannelList.isInteger(""));
        assertFalse(MainChannelList.isInteger("4a"));

        // A typed channel number moves the highlight to its row once the 2 s timer runs out.
        Channel third = tv.listChannels.get(2);
        for (char digit : third.cnum_string.toCharArray()) {
            // Android's digit key codes are consecutive from KEYCODE_0, so adding the digit's
            // value gives its key.
            int key = KeyEvent.KEYCODE_0 + (digit - '0');
            guide.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(View.VISIBLE, guide.findViewById(R.id.selectchannel).getVisibility());
        assertEquals(third.cnum_string, text(guide, R.id.selectchannel));
        // The typed number shows at once, and the highlight moves to row 2 only after the
        // two-second timer runs in looper time. Then the typed number is hidden again.
        App.waitFor("the typed channel", () -> guide.selectedid == 2);
        assertEquals(third.cnum + " - " + third.name, text(guide, R.id.txtChannelSelected));
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.selectchannel).getVisibility());

        // MENU then 1 saves large fonts, MENU then 0 regular.
        String[] expected = {"large", "regular"};
        // Each pass sends MENU and then a digit, and waits until the saver holds the matching
        // display option.
        int[] keys = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0};
        for (int i = 0; i < 2; i++) {
            guide.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            guide.onKeyUp(keys[i], new KeyEvent(KeyEvent.ACTION_UP, keys[i]));
            final String option = expected[i];
            App.waitFor(option, () -> option.equals(tv.saver.GetDisplayOptions()));
        }
    }

    @Test
    public void playingAChannelFromItsRowTheKeysAndItsLogo() throws Exception {
        MainChannelList guide = App.click(App.signedIn(), R.id.livetv, MainChannelList.class);
        TVServices tv = MainActivity.GetTvServices();
        Channel second = tv.listChannels.get(1);
        ListView list = (ListView) guide.findViewById(R.id.mainlist);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent play = App.waitForScreen(guide, PlayerActivity.class);
        // The launch intent carries the live URL as data, the livecontent flag, the channel id and
        // an info line beginning "Opening" and the channel name, which PlayerActivity shows.
        assertEquals(second.liveUrl, play.getData().toString());
        assertTrue(play.getBooleanExtra("livecontent", false));
        assertEquals(second.cid, play.getIntExtra("ChannelId", 0));
        String info = play.getStringExtra("DISPLAYINFO");
        assertTrue(info, info.startsWith("Opening " + second.name));
        PlayerActivity player = App.open(PlayerActivity.class, play);
        assertEquals(info, text(player, R.id.display_info));
        assertEquals(2, App.playing(player).getTrackCount(DemoPlayer.TYPE_VIDEO));
        // Playing a channel records its cid as the last selected channel, which DEL uses later.
        assertEquals(second.cid, tv.saver.GetLastSelectedChannel());
        player.onBackPressed();
        assertTrue(player.isFinishing());

        // Back in the guide, DEL plays the last channel again, and a tap on a logo plays its channel.
        guide.onResume();
        // DEL reopens the player on the last selected channel's live URL.
        guide.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(second.liveUrl, App.waitForScreen(guide, PlayerActivity.class).getData().toString());
        guide.onResume();
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.img).performClick();
        assertEquals(tv.listChannels.get(0).liveUrl, App.waitForScreen(guide, PlayerActivity.class).getData().toString());

        // A live URL that is not a playlist starts nothing, and the guide can launch again.
        guide.onResume();
        String url = second.liveUrl;
        // A URL ending in .ts instead of .m3u8 starts no activity, and finishTimer stays false.
        second.liveUrl = url.replace(".m3u8", ".ts");
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(null, shadowOf(guide).getNextStartedActivity());
        assertFalse(guide.finishTimer);
        // Once the URL is restored, the same row launches the player normally.
        second.liveUrl = url;
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(url, App.waitForScreen(guide, PlayerActivity.class).getData().toString());
    }

    @Test
    public void streamThatDoesNotAnswerShowsRetry() throws Exception {
        MainChannelList guide = App.click(App.signedIn(), R.id.livetv, MainChannelList.class);
        Channel second = MainActivity.GetTvServices().listChannels.get(1);
        // Changing the path gives a URL the stub back-end does not serve as a stream.
        second.liveUrl = second.liveUrl.replace("/live/", "/nothing/");
        // UpdateView for row 1 makes the preview load the altered URL, as the steps after it show.
        guide.UpdateView(1, true, false);
        App.waitFor("the retry button", () -> guide.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        // Retry prepares the player again; the stream still does not answer, so Retry comes back.
        DemoPlayer failed = App.field(guide, "player");
        // The failed player is idle. Retry puts that same player back into preparing and hides the
        // button until the failure recurs.
        assertEquals(DemoPlayer.STATE_IDLE, failed.getPlaybackState());
        guide.findViewById(R.id.retry_button).performClick();
        assertEquals(DemoPlayer.STATE_PREPARING, failed.getPlaybackState());
        assertEquals(View.GONE, guide.findViewById(R.id.retry_button).getVisibility());
        App.waitFor("the retry button again", () -> guide.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);

        // Opened directly on the broken URL, PlayerActivity is expected to report a failure in its
        // info line.
        PlayerActivity player = App.open(PlayerActivity.class, new Intent(guide, PlayerActivity.class)
                .setData(android.net.Uri.parse(second.liveUrl)).putExtra("DISPLAYINFO", "gone"));
        App.waitFor("the error", () -> text(player, R.id.display_info).contains("failed"));
    }
}
