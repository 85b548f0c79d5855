/*
 * Runs a TV channel browser screen. It shows a channel list whose rows draw program-guide cells
 * scaled to 30-minute slots, a header with the selected channel's details, a small live HLS
 * preview, and a hand-off to PlayerActivity for full playback. A Handler loop, mStatusChecker,
 * ticks once a second and does the timed work: recording alerts, committing typed channel numbers,
 * a ten-minute title and guide refresh, and starting the preview that RunPreview queued. Shared
 * state is selectedid (an adapter position), programGuideStartTime (epoch seconds) and
 * channelSelect (typed input). onCreate must build the adapter and Handler before onResume starts
 * the loop.
 */
package ca.syviro.surftv.surftv;

import General.Channel;
import General.ChannelEPG;
import General.TVServices;

import Player.DemoPlayer;
import Player.HlsRendererBuilder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the player callbacks itself, so the preview DemoPlayer reports state, errors,
 * captions and ID3 metadata straight to this activity. The surface callbacks attach the preview
 * surface to the player or detach it.
 */
public class MainChannelList extends AppCompatActivity  implements SurfaceHolder.Callback,
        View.OnClickListener, DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener  {

    long lastReSignin;

    /**
     * Holds either DISPLAY_OPTION_REG or DISPLAY_OPTION_LAR. It is loaded from the saver in
     * onCreate and again in onResume, and compared with equals to choose the larger text sizes.
     */
    private String DisplayOption = DISPLAY_OPTION_REG;
    public static final String DISPLAY_OPTION = "DisplayOptions";
    public static final String DISPLAY_OPTION_REG = "regular";
    public static final String DISPLAY_OPTION_LAR = "large";


    /**
     * Shown as the prompt on the channel-number button after the menu key. It is also used as a
     * prefix: runChannel cuts CONTROL_TEXT.length() characters off channelSelect to read the digit
     * typed after it.
     */
    private static final String CONTROL_TEXT = "Control- "+ "\n" + "0-> default view " + "\n" + "1-> Large Fonts" + "\n";

    TVServices tvServices ;
    ChannelListAdapter sampleAdapter;


    /**
     * Holds either typed digits such as "12" or CONTROL_TEXT followed by digits. runChannel
     * empties it after acting, and the menu key empties it before starting a control entry.
     */
    private String channelSelect="";           // This will be used to track channel number
    /**
     * A position in sampleAdapter, not a channel id. onResume maps the saved channel id back to
     * its position, and UpdateView, the arrow handlers and onSampleNumber all reach the channel
     * through this index.
     */
    int selectedid = 0;

    /**
     * Width in raw pixels given to a program cell whose length rounds down to zero half-hour
     * slots.
     */
    public int GuideMinWidth = 80;

    private boolean timer_set = false;
    /**
     * Milliseconds of quiet after the last key before the typed number is acted on.
     */
    private int CHANNEL_SELECT_TIMER = 2000;
    /**
     * Absolute deadline in milliseconds, pushed forward by each new key, so the entry only runs
     * once keys stop. The loop checks it once per tick, so the entry fires between two and three
     * seconds after the last key.
     */
    private long channel_number_timeout = 0;
    /**
     * Next time, in milliseconds, that the title and guide get refreshed. Starting at 0 makes the
     * first tick refresh at once.
     */
    private long header_date_timeout = 0;
    private int mInterval = 1000;    // 1 seconds by default, can be changed later
    private Handler mHandler;          // Used to update the GUI here and there...

    /**
     * Set by PlayList to stop the loop while a channel starts. The pending tick then neither does
     * work nor reschedules itself. onResume and the failed-start branch of StartPlayer clear it
     * again.
     */
    public boolean finishTimer = false;

    private String previewUrl="";
    /**
     * Hand-off flag between RunPreview and the loop. RunPreview only stores previewUrl and sets
     * this flag, and the next tick starts the player. Several selection changes within one second
     * therefore lead to one preview start, with the last URL.
     */
    private boolean channelchanged = false;

    public int todays_day;

    /**
     * Installed as the process-wide CookieHandler in onCreate. ACCEPT_ORIGINAL_SERVER accepts only
     * cookies that come from the server they name.
     */
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }



    /**
     * The once-a-second loop. It reschedules itself only after checking finishTimer, so setting
     * that flag ends the loop after at most one more tick. Calling run() again without
     * removeCallbacks would start a second loop running alongside the first.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (!finishTimer) {
                StartPageTime();
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };



    public void StartPageTime() {
        // The preview is started here, on the loop tick, rather than in RunPreview. This is what
        // merges rapid selection changes into a single player start.
        if (channelchanged) {
            RunChannelPreview();
            channelchanged = false;
        }
        UpdateTimeOnPage();
    }


    /**
     * Start of the visible guide window in seconds since the epoch. getView measures the first
     * program cell from it, UpdateView looks up the program at it, and the arrow handlers move it.
     */
    private long programGuideStartTime;
    private long programGuideCache;

    /**
     * Sizes in dp for one half-hour guide slot and its row, fixed in onCreate from the display
     * option. getView converts them to pixels for every row and header cell.
     */
    public int S30minuteFont;
    public int S30minuteWidth;
    public int S30minuteHeight;

    /**
     * Labels the seven guide header cells with start + k × 1800 seconds for k = 0..6, then
     * refreshes the header text for the current selection. Example: a start of 3600 gives labels
     * for 3600, 5400, 7200 and so on up to 14400 seconds, three hours after the first. Times are
     * in seconds, so each is multiplied by 1000 to build a Date.
     */
    public void UpdateViewProgramGuideTime(long tToNear30) {

        programGuideStartTime = tToNear30;

        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);
        Date nD = new Date(programGuideStartTime * 1000);
        String f1 = sdf1.format(nD);

        TextView programGuide0 = (TextView)findViewById(R.id.ondem_0);
        // When the header cells are absent from the layout, nothing is labelled and UpdateView is
        // not called either.
        if (programGuide0 != null) {
            programGuide0.setText(f1);

            TextView programGuide1 = (TextView) findViewById(R.id.ondem_1);
            Date nD1 = new Date((programGuideStartTime + 1800) * 1000);
            f1 = sdf1.format(nD1);
            programGuide1.setText(f1);

            TextView programGuide2 = (TextView) findViewById(R.id.ondem_2);
            Date nD2 = new Date((programGuideStartTime + 3600) * 1000);
            f1 = sdf1.format(nD2);
            programGuide2.setText(f1);


            TextView programGuide3 = (TextView) findViewById(R.id.ondem_3);
            Date nD3 = new Date((programGuideStartTime + 5400) * 1000);
            f1 = sdf1.format(nD3);
            programGuide3.setText(f1);


            TextView programGuide4 = (TextView) findViewById(R.id.ondem_4);
            Date nD4 = new Date((programGuideStartTime + 7200) * 1000);
            f1 = sdf1.format(nD4);
            programGuide4.setText(f1);


            TextView programGuide5 = (TextView) findViewById(R.id.ondem_5);
            Date nD5 = new Date((programGuideStartTime + 9000) * 1000);
            f1 = sdf1.format(nD5);
            programGuide5.setText(f1);


            TextView programGuide6 = (TextView) findViewById(R.id.ondem_6);
            Date nD6 = new Date((programGuideStartTime + 10800) * 1000);
            f1 = sdf1.format(nD6);
            programGuide6.setText(f1);

            // With force false the list scroll stays as it is. This only redraws the header text,
            // showing the program found at the new guide start.
            UpdateView(selectedid, false, false);
        }
    }


    /**
     * Called on every tick. Recording alerts and the channel-number check happen every second,
     * while the title and guide refresh wait for their ten-minute deadline.
     */
    public void UpdateTimeOnPage() {
        long t = System.currentTimeMillis();

        // RecordingStatus is a shared field on TVServices. Values 3 and 4 produce an alert here,
        // and any positive value, shown or not, is reset so each result is reported once.
        if (tvServices.RecordingStatus > 0) {
            if (tvServices.RecordingStatus == 3) {
                createAlert ("Done "+"\n"+" the show is scheduled for recording");
            }
            else if (tvServices.RecordingStatus == 4) {
                createAlert("Failed to schedule the recording");
            }
            //reset the recording status to 0
            tvServices.RecordingStatus = 0;
        }

        // Check the timer if timer is set and passed lets change channel
        if (timer_set && channel_number_timeout < t) {
            // Fires once the deadline set by startTimerChannelNumber has passed. runChannel calls
            // stopTimer, which clears timer_set, so this does not repeat on the next tick.
            runChannel();
        }

        // This code is to update the program running on the Channel
        // this is done every 10 minutes should be fast enough

        // Perform every 10 minutes
        if (header_date_timeout < t) {

            // Set before the try, so even if something below throws, the next attempt waits the
            // full 600000 ms.
            header_date_timeout = 60*10*1000+t;

            try {
                Date dt = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);
                todays_day = cal.get(Calendar.DAY_OF_YEAR);

                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);
                String curTime = sdf.format(dt);

                // getPackageInfo can throw NameNotFoundException. The catch below would then skip
                // both the title and the guide reset for this round.
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                getSupportActionBar().setTitle("Surf TV (v" + version +"): List of Channels                    "+curTime);

                // Rounded down to the half hour, in seconds, as onResume does.
                long tToNear30 = t / 1000 - (t / 1000) % 1800;
                // This also discards any left or right guide navigation every ten minutes, moving
                // the window back to the current half hour. Example: at t = 5000 s the window
                // starts at 5000 − 1400 = 3600 s.
                UpdateViewProgramGuideTime(tToNear30);

            } catch (Exception e) {
                ;
            }
        }
    }


    /**
     * Starts or restarts the entry window. The deadline moves to now + 2000 ms, and the
     * channel-number button shows the text typed so far, sized 35 dp for the large display or 24
     * dp otherwise.
     */
    public void startTimerChannelNumber() {
        long t = System.currentTimeMillis();
        channel_number_timeout = t + CHANNEL_SELECT_TIMER;    // Add 2 seconds to current time
        timer_set = true;

        Button selectchannel = (Button)findViewById(R.id.selectchannel);
        selectchannel.setVisibility(View.VISIBLE);
        selectchannel.setText(channelSelect);
        // Keeps the button above the preview frame, which onCreate and the preview code also bring
        // to the front.
        selectchannel.bringToFront();

        if (DisplayOption.equals(DISPLAY_OPTION_LAR)) {
            int txtsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            selectchannel.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
        } else {
            int txtsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            selectchannel.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
        }
    }


    /**
     * Hides and clears the entry button and cancels the pending entry, but leaves channelSelect as
     * it is. runChannel and the menu key are what empty it.
     */
    public void stopTimer() {
        if (timer_set) {
            timer_set = false;
        }
        Button selectchannel = (Button)findViewById(R.id.selectchannel);
        selectchannel.setVisibility(View.INVISIBLE);
        selectchannel.setText("");
    }


    /**
     * Decimal form of the check below.
     */
    public static boolean isInteger(String s) {
        return isInteger(s,10);
    }

    /**
     * True when every character is a digit in the given radix, allowing one leading minus sign.
     * Examples in radix 10: "12" and "-5" are true; "", "-" and "1a" are false. Length is not
     * limited, so a true result does not mean Integer.parseInt will succeed.
     */
    public static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }


    /**
     * Acts on the finished entry and returns true in every case. A control entry reads the digit
     * after CONTROL_TEXT and saves the choice. A numeric entry above 0 finds the first list row
     * whose channel number equals it, and 0 goes to row 0. Any exception is swallowed, such as a
     * menu press with no digit (parseInt of an empty string) or a number too large for int.
     * channelSelect is emptied either way.
     */
    public boolean runChannel() {

        // Hiding the button and clearing timer_set first keeps the loop from calling this again on
        // the next tick.
        stopTimer();

        try {

            int c;
            if (!isInteger(channelSelect)) {
                if (channelSelect.length() > 0) {
                    // Control command: the digit typed after the menu text selects the display option
                    String command = channelSelect.substring(CONTROL_TEXT.length());

                    // For CONTROL_TEXT + "1" the command is "1", giving large fonts. CONTROL_TEXT
                    // + "10" also gives large fonts, since only 0 maps to the regular display.
                    c = Integer.parseInt(command);
                    if (c == 0) {
                        DisplayOption = DISPLAY_OPTION_REG;
                        createAlert("Display Option - Regular Display");
                    }
                    else {
                        DisplayOption = DISPLAY_OPTION_LAR;
                        createAlert("Display Option - Large Fonts");
                    }

                    tvServices.saver.SaveDisplayOptions(DisplayOption);
                }
            }
            else {
                c = Integer.parseInt(channelSelect);

                // A negative entry such as "-5" passes isInteger but matches neither branch, so
                // nothing happens.
                if ( c > 0) {
                    for (int i = 0; i < sampleAdapter.getCount();i++) {
                        // Header rows carry no channel id, so they are skipped before the int
                        // cast.
                        if (sampleAdapter.getItem(i) instanceof Header) {
                            continue;
                        }
                        int id = (int) (sampleAdapter.getItem(i));
                        Channel ch = tvServices.GetChannel(id);

                        if (ch != null && ch.cnum == c) {
                            // onSampleNumber selects the row if it is not already selected, and
                            // plays it if it is. Typing the same number twice therefore first
                            // selects the channel and then plays it.
                            onSampleNumber(i);
                            break;
                        }
                    }
                } else if (c == 0) {
                    onSampleNumber(0);
                }
            }
        }catch (Exception e) {
            ;
        }

        channelSelect = "";

        return true;
    }

    /**
     * Shows a modal message in a centred black text view at 24 sp. setCancelable(false) means only
     * the OK button closes it. It serves both the recording results and the display-option
     * confirmation, so both carry the same title.
     */
    public void createAlert(String data) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PVR Recording ...");

        TextView myMsg = new TextView(this);
        myMsg.setText(data);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(24);
        myMsg.setTextColor(Color.BLACK);
        alertDialogBuilder.setView(myMsg)
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    public void createAlertPVR(String data, int chanid) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PVR Recorder ... ");

        TextView myMsg = new TextView(this);
        myMsg.setText(data);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(24);
        myMsg.setTextColor(Color.BLACK);
        alertDialogBuilder.setView(myMsg)
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Builds the channel-number entry from key releases. Digit keys append to channelSelect and
     * restart the two-second window. The menu key starts a control entry, DEL replays the last
     * saved channel, ENTER acts at once, and left or right move the guide. HOME and DEL break out
     * with an empty c, so they reach the common tail, leave channelSelect unchanged and restart
     * the entry window.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        String c="";
        switch (keyCode) {

            case KeyEvent.KEYCODE_HOME:
                finish();
                break;
            case KeyEvent.KEYCODE_0:
                c = "0";
                break;

            case KeyEvent.KEYCODE_1:
                c = "1";
                break;

            case KeyEvent.KEYCODE_2:
                c = "2";
                break;

            case KeyEvent.KEYCODE_3:
                c = "3";
                break;

            case KeyEvent.KEYCODE_4:
                c = "4";
                break;

            case KeyEvent.KEYCODE_5:
                c = "5";
                break;

            case KeyEvent.KEYCODE_6:
                c = "6";
                break;

            case KeyEvent.KEYCODE_7:
                c = "7";
                break;

            case KeyEvent.KEYCODE_8:
                c = "8";
                break;

            case KeyEvent.KEYCODE_9:
                c = "9";
                break;

            case KeyEvent.KEYCODE_MENU:
                channelSelect = "";
                // Starts a control entry. channelSelect becomes CONTROL_TEXT, which the button
                // shows as a menu, and the next digit picks the display option.
                c = CONTROL_TEXT;
                break;

            case KeyEvent.KEYCODE_DEL:
                // The id saved by PlayList, so this replays the channel last started from this
                // screen.
                int chanid = tvServices.saver.GetLastSelectedChannel();
                PlayList(chanid);
                break;

            case KeyEvent.KEYCODE_ENTER:
                {
                    // With digits pending, ENTER skips the wait and commits them now.
                    if (channelSelect.length() > 0) {
                        runChannel();
                        return true;
                    }
                    ListView sampleList = (ListView) findViewById(R.id.mainlist);
                    // getSelectedItemPosition returns INVALID_POSITION (-1) when nothing is
                    // selected, and onSampleNumber then clamps it to row 0.
                    int position = sampleList.getSelectedItemPosition();
                    onSampleNumber(position);
                }
                return super.onKeyUp(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_LEFT:
                {
                    int cid = (int) sampleAdapter.getItem(selectedid);
                    Channel channel = tvServices.GetChannel(cid);

                    // Asks the selected channel for the guide time before the current start.
                    // UpdateViewProgramGuideTime relabels the header, and the notifyDataSetChanged
                    // inside UpdateView redraws the rows from the new start.
                    long prevTime = channel.GetPrevProgramGuide(programGuideStartTime);
                    UpdateViewProgramGuideTime(prevTime);
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    int cid = (int) sampleAdapter.getItem(selectedid);
                    Channel channel = tvServices.GetChannel(cid);

                    // Same as the left key but moves to the selected channel's next guide time.
                    long nextTime = channel.GetNextProgramGuide(programGuideStartTime);
                    UpdateViewProgramGuideTime(nextTime);
                }
                return super.onKeyUp(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                return super.onKeyUp(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_UP:
                return super.onKeyUp(keyCode, event);


            default:
                return super.onKeyUp(keyCode, event);
        }

        // Only a digit, the menu text or an empty string reaches this point.
        channelSelect = channelSelect + c;

        startTimerChannelNumber();

        return super.onKeyUp(keyCode, event);
    }



    /**
     * Non-null while a channel start is in progress. It doubles as the guard that keeps PlayList
     * from launching twice.
     */
    ProgressDialog dialog;

    /**
     * Returns false without showing anything when a start dialog is already up. The dialog is
     * closed by finishedRunningChannel or the next onResume.
     */
    public boolean ShowChannelStartDialog(String info) {
        if (dialog != null) {
            return false;
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage(info);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();

        return true;
    }

    @Override
    public void onResume() {
        // Restores the screen on return from the player. It dismisses the start dialog, restarts
        // the loop, reselects the last played channel by its id, and reloads the display option.
        // It then resets the guide to the current half hour and redraws with a forced preview.
        super.onResume();

        stopTimer();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        finishTimer = false;

        // Runs the first tick immediately and schedules the rest, in place of any tick still
        // pending. This tick still sees the selectedid from before the restore below.
        mHandler.removeCallbacks(mStatusChecker);
        mStatusChecker.run();

        int chanid = tvServices.saver.GetLastSelectedChannel();

        // Maps the saved channel id to its adapter position. If the id is not in the list,
        // selectedid keeps its old value.
        for (int i = 0; i < sampleAdapter.getCount();i++) {
            int id = (int)(sampleAdapter.getItem(i));
            if (id == chanid) {
                selectedid = i;
                break;
            }
        }

        // Only the header and entry-button text sizes follow this option. The row and slot sizes
        // stay as onCreate chose them.
        DisplayOption = tvServices.saver.GetDisplayOptions();
        if (DisplayOption == null) {
            DisplayOption = DISPLAY_OPTION_REG;
        }

        long t = System.currentTimeMillis()/1000;
        long tToNear30 = t - (t % 1800);
        UpdateViewProgramGuideTime(tToNear30);

        // force true scrolls the list to the restored row even if selectedid did not change.
        // runPreview true queues the preview for the next tick.
        UpdateView(selectedid, true, true);
    }


    /**
     * Rebuilds the adapter from tvServices.listChannels, adding each channel's cid in list order,
     * so row positions match that list. It must run after tvServices is set and before anything
     * reads sampleAdapter.
     */
    private void UpdateSampleAdapter() {
        ChannelListAdapter sadapt = new ChannelListAdapter(MainChannelList.this, MainChannelList.this);

        List<Channel> channels = tvServices.listChannels;
        for (int i = 0; i < channels.size(); i++) {
            Channel c = channels.get(i);
            sadapt.add(c.cid);
        }

        sampleAdapter = sadapt;

        ListView sampleList = (ListView) findViewById(R.id.mainlist);
        sampleList.setOnItemClickListener(listClickListener);
        sampleList.setOnItemSelectedListener(listSelectedListener);
        sampleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        sampleList.setAdapter(sampleAdapter);
    }


    /**
     * Stops the preview without queuing a new one. onPause shows the shutter and releases the
     * player unless background audio is on; releasePlayer then releases it in that case too.
     */
    private void StopPreview() {
        onPause();
        releasePlayer();
    }

    /**
     * Called only from the loop tick. It tears down any current player, then builds an HLS player
     * for previewUrl and starts it playing, brings the preview frame forward and hides the
     * list_single view.
     */
    private void RunChannelPreview() {
        onPause();

        releasePlayer();

        contentUri = Uri.parse(previewUrl);
        contentType = TYPE_HLS;
        configureSubtitleView();
        preparePlayer(true);

        FrameLayout fl = (FrameLayout)findViewById(R.id.preview);
        fl.setVisibility(View.VISIBLE);
        fl.bringToFront();

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.list_single);
        rl.setVisibility(View.INVISIBLE);
    }

    // Only records the URL; the preview itself is started by the status timer
    private void RunPreview(String url) {
        // Stops the old stream at once, so it does not keep playing during the wait of up to one
        // second for the tick.
        onPause();

        releasePlayer();

        previewUrl = url;

        channelchanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: tvServices and the display option must be set before
        // UpdateSampleAdapter and the size fields. mHandler must exist before onResume runs the
        // loop.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_channel_list);

        channelSelect = "";
        lastReSignin = 0;
        selectedid = 0;

        DisplayOption = DISPLAY_OPTION_REG;

        // Shared TVServices instance held by MainActivity. Every channel lookup, the saved
        // settings and the recording status go through it.
        tvServices = MainActivity.GetTvServices();

        DisplayOption = tvServices.saver.DisplayOptions;

        // The large display uses 350×80 dp slots with 30 dp text; the regular display uses 150×50
        // dp slots with 20 dp text.
        if (DisplayOption.equals(DISPLAY_OPTION_LAR)) {
            S30minuteFont = 30;
            S30minuteWidth = 350;
            S30minuteHeight = 80;
        }
        else {
            S30minuteFont = 20;
            S30minuteWidth = 150;
            S30minuteHeight = 50;
        }


        UpdateSampleAdapter();

        mHandler = new Handler();

        Button leftClick = (Button)findViewById(R.id.left);
        leftClick.setText("<<");
        leftClick.setOnClickListener(leftHandler);

        Button rightClick = (Button)findViewById(R.id.right);
        rightClick.setText(">>");
        rightClick.setOnClickListener(rightHandler);

        Button selectchannel = (Button)findViewById(R.id.selectchannel);
        selectchannel.setVisibility(View.INVISIBLE);
        selectchannel.setText("");

        // The Video width is 2/5 x 2/5 of screen..
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Example on a 1920×1080 screen: width 768, height 432, kept because it is not taller than
        // wide. On a 720×1280 portrait screen: width 288 and height 512, which becomes 288 × 3 / 4
        // = 216.
        int width = (dm.widthPixels * 2 /5);

        if (width < 200) {
            width = 200;
        }

        int height = (dm.heightPixels * 2 /5);

        // set video width as 4 x 3
        if (height > width) {
            height = (width * 3) / 4;
        }

        FrameLayout preview = (FrameLayout)findViewById(R.id.preview);
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams)preview.getLayoutParams();
        parms.height = height;
        parms.width = width;
        preview.setLayoutParams(parms);
        preview.bringToFront();

        ImageView img = (ImageView)findViewById(R.id.imgselected);
        ViewGroup.LayoutParams params = img.getLayoutParams();
        // The logo takes a fifth of the screen width and the description three fifths, each half
        // the preview height.
        params.width = (dm.widthPixels * 1 /5);
        params.height = height/2;
        img.setLayoutParams(params);


        TextView chandesc = (TextView)findViewById(R.id.txtDescSelected);
        params = chandesc.getLayoutParams();
        params.width = (dm.widthPixels * 3 /5);
        params.height = height/2;
        chandesc.setLayoutParams(params);


        // Add the Video Player  start ..
        View root = findViewById(R.id.root);

        shutterView = findViewById(R.id.shutter);
        debugRootView = findViewById(R.id.controls_root);

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // The activity receives the surface callbacks, so the preview player can be bound to the
        // surface once it exists.
        surfaceView.getHolder().addCallback(this);

        debugTextView = (TextView) findViewById(R.id.debug_text_view);
        debugTextView.setVisibility(View.INVISIBLE);

        playerStateTextView = (TextView) findViewById(R.id.player_state_view);
        subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);

        mediaController = new MediaController(this);
        // The controller is anchored to the root view but kept hidden; onError is what shows it.
        mediaController.setAnchorView(root);

        mediaController.hide();
        mediaController.setVisibility(View.INVISIBLE);

        retryButton = (Button) findViewById(R.id.retry_button);
        // Retry reaches preparePlayer through this activity's onClick.
        retryButton.setOnClickListener(this);

        videoButton = (Button) findViewById(R.id.video_controls);
        audioButton = (Button) findViewById(R.id.audio_controls);
        textButton = (Button) findViewById(R.id.text_controls);

        LinearLayout lview = (LinearLayout)findViewById(R.id.HeaderLayout);
        lview.setVisibility(View.INVISIBLE);

        playerStateTextView.setVisibility(View.INVISIBLE);
        // Add the Video Player  end ..

        CookieHandler currentHandler = CookieHandler.getDefault();
        // Replaces the process-wide default only when it is not already this manager, so repeated
        // creation of the activity keeps the same one.
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

    }


    /**
     * Moving the highlight, for example with the up and down keys, updates the header and queues a
     * preview without forcing a scroll. Losing the selection only redraws the header for
     * selectedid.
     */
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            UpdateView (position, true, false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

            UpdateView (selectedid, false, false);
        }
    };

    /**
     * A tap on a channel row records it as selected and plays it immediately. A tap on a Header
     * row only stops the entry timer. A null item goes through onSampleNumber, which falls back to
     * row 0.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object obj = sampleAdapter.getItem(position);

            if (obj == null) {
                onSampleNumber(position);
            }
            else {
                stopTimer();

                if (!(obj instanceof Header)) {
                    selectedid = position;
                    PlayList((int) obj);
                }
            }
        }
    };

    /**
     * Runnable posted through runOnUiThread. It moves the list selection to position with the
     * row's top distance pixels below the list top, then redraws. Any exception from the list is
     * swallowed.
     */
    class UpdateSelected implements Runnable {
        int position;
        int distance;
        ListView sampleList;

        UpdateSelected (ListView s, int position, int distance) {
            this.sampleList = s;
            this.position = position;
            this.distance = distance;
        }
        @Override
        public void run() {
            try
            {
                sampleList.setSelection(position);
                sampleList.setSelectionFromTop(position, distance);
                MainChannelList.this.sampleAdapter.notifyDataSetChanged();
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Refreshes the header area for selectedid. When force is true, or position is a new
     * non-negative row, it first stores the row and scrolls the list to it. runPreview decides
     * whether the preview is touched: a channel with a liveUrl queues one via RunPreview, and one
     * without hides the frame and stops playback. The program shown is the one at
     * programGuideStartTime, not the current time.
     */
    public void UpdateView(int position, boolean runPreview, boolean force) {
        if (force || (position >=0 && selectedid != position)) {
            selectedid = position;

            ListView sampleList = (ListView) findViewById(R.id.mainlist);
            runOnUiThread(new UpdateSelected(sampleList, selectedid, 100));
        }

        TextView chanid = (TextView)findViewById(R.id.txtChannelSelected);
        TextView chanProg = (TextView)findViewById(R.id.txtChannelRunning);
        TextView chandesc = (TextView)findViewById(R.id.txtDescSelected);
        ImageView img = (ImageView)findViewById(R.id.imgselected);

        sampleAdapter.notifyDataSetChanged();

        // selectedid must point at a channel row here, since the item is cast to an int id.
        int id = (int)(sampleAdapter.getItem(selectedid));
        Channel c = tvServices.GetChannel(id);

        if (c != null) {

            chanid.setText(c.cnum + " - " + c.name);
            chanid.setVisibility (View.VISIBLE);

            // c.logo is a file name relative to the app's private files directory. A missing file
            // hides the image instead of leaving the previous channel's logo visible.
            File imgFile = new  File(getApplicationContext().getFilesDir(), c.logo);
            if (imgFile.exists()) {
                img.setImageURI(Uri.fromFile(imgFile));
                img.setVisibility(View.VISIBLE);
            }
            else {
                img.setVisibility(View.INVISIBLE);
            }

            if (runPreview) {
                String url = c.liveUrl;
                if (url != null && url.length() > 0) {

                    FrameLayout fl = (FrameLayout) findViewById(R.id.preview);
                    fl.setVisibility(View.VISIBLE);
                    fl.bringToFront();

                    RunPreview(url);
                } else {
                    FrameLayout fl = (FrameLayout) findViewById(R.id.preview);
                    fl.setVisibility(View.GONE);
                    StopPreview();
                    sampleAdapter.notifyDataSetChanged();
                }
            }

            // When no program covers the guide start, both program lines are hidden and the text
            // sizes below are left as they were.
            ChannelEPG epg = c.GetEPGByShowTime(programGuideStartTime);
            if (epg == null) {
                chanProg.setVisibility (View.INVISIBLE);
                chandesc.setVisibility (View.INVISIBLE);
            }
            else {
                chanProg.setText (epg.GetFullEPGString());
                chanProg.setVisibility (View.VISIBLE);

                String desc = epg.GetEPGDescFull();
                // An empty description collapses the view with GONE rather than INVISIBLE, so it
                // takes no space.
                if (desc.length() > 0) {
                    chandesc.setText(desc);
                    chandesc.setVisibility (View.VISIBLE);
                }
                else {
                    chandesc.setVisibility (View.GONE);
                }

                if (DisplayOption.equals(DISPLAY_OPTION_LAR)) {
                    int txtsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                    chanid.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                    chanProg.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                    chandesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                }
                else {
                    int txtsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                    chanid.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                    chanProg.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                    chandesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                }
            }
        }
    }

    /**
     * Handles a chosen row. A position past either end falls back to 0. A Header row that is not
     * selected becomes selected. A channel row that is already selected is played, and any other
     * channel row is selected with a preview. A null item resets to row 0.
     */
    private void onSampleNumber(int position) {
        stopTimer();

        if (position >= sampleAdapter.getCount()) {
            position = 0;
        }

        if (position < 0) {
            position = 0;
        }

        Object item = sampleAdapter.getItem(position);

        if (item != null) {

            if (item instanceof Header) {
                if (selectedid != position) {
                    UpdateView(position, true, true);
                }
            } else {
                int id = (int) item;
                if (selectedid == position) {
                    onSampleSelected(id);
                } else {
                    UpdateView(position, true, true);
                }
            }
        }
        else {
            selectedid = 0;
            UpdateView(selectedid, true, true);
        }
    }

    /**
     * Closes the start dialog and clears the guard, so PlayList can start another channel.
     */
    public void finishedRunningChannel() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Starts full playback of chanid. The dialog text comes from the program airing now, not from
     * the guide window. It proceeds only when ShowChannelStartDialog shows a new dialog. It then
     * stops the loop, the entry timer and the preview, saves the id for onResume and DEL, and
     * hands the URL to StartPlayer.
     */
    private void PlayList(int chanid) {
        Channel chan = tvServices.GetChannel(chanid);
        if (chan != null) {
            long t = System.currentTimeMillis() / 1000;
            int epgIndex = chan.GetIndexforEPG(t);

            String dialogString = chan.GetDialogDisplayString (epgIndex);
            String url = chan.liveUrl;
            if (ShowChannelStartDialog(dialogString)) {
                finishTimer = true;

                stopTimer();

                // Releasing the preview before StartPlayer means its stream is gone before the
                // full player starts.
                StopPreview();

                tvServices.saver.SaveLastSelectedChannel(chanid);

                StartPlayer (url, chanid, dialogString);
            }
        }
    }

    private void onSampleSelected(int chanid) {

        stopTimer();

        PlayList(chanid);
    }



    /**
     * Adapter whose items are channel ids (boxed ints) in list order. Each row view draws its
     * channel's number, logo and the programs from programGuideStartTime onward. mv gives access
     * to the activity's slot sizes and guide start.
     */
    public class ChannelListAdapter extends ArrayAdapter<Object> {
        private MainChannelList mv;

        public ChannelListAdapter(MainChannelList parent, Context context) {
            super(context, 0);
            mv = parent;
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof Channel ? 1 : 0;
        }

        /**
         * Rebuilds a row from scratch every time, because convertView may have shown another
         * channel. All eight program cells are first set GONE, then only those with data are
         * shown. findViewById calls without a row receiver resolve to the activity, so drawing
         * each row also resizes the shared header cells and arrow buttons.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                int chanid = (int) getItem(position);

                View rowView = convertView;

                if (rowView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    rowView = inflater.inflate(R.layout.list_single, null, true);
                }

                TextView txtChan = (TextView) rowView.findViewById(R.id.channel);

                ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
                TextView bun1 = (TextView) rowView.findViewById(R.id.button1);
                TextView bun2 = (TextView) rowView.findViewById(R.id.button2);
                TextView bun3 = (TextView) rowView.findViewById(R.id.button3);
                TextView bun4 = (TextView) rowView.findViewById(R.id.button4);
                TextView bun5 = (TextView) rowView.findViewById(R.id.button5);
                TextView bun6 = (TextView) rowView.findViewById(R.id.button6);
                TextView bun7 = (TextView) rowView.findViewById(R.id.button7);
                TextView bun8 = (TextView) rowView.findViewById(R.id.button8);

                Button left = (Button) findViewById(R.id.left);
                Button right = (Button) findViewById(R.id.right);

                TextView programGuide0 = (TextView)findViewById(R.id.ondem_0);
                TextView programGuide1 = (TextView)findViewById(R.id.ondem_1);
                TextView programGuide2 = (TextView)findViewById(R.id.ondem_2);
                TextView programGuide3 = (TextView)findViewById(R.id.ondem_3);
                TextView programGuide4 = (TextView)findViewById(R.id.ondem_4);
                TextView programGuide5 = (TextView)findViewById(R.id.ondem_5);
                TextView programGuide6 = (TextView)findViewById(R.id.ondem_6);

                bun1.setVisibility(View.GONE);
                bun2.setVisibility(View.GONE);
                bun3.setVisibility(View.GONE);
                bun4.setVisibility(View.GONE);
                bun5.setVisibility(View.GONE);
                bun6.setVisibility(View.GONE);
                bun7.setVisibility(View.GONE);
                bun8.setVisibility(View.GONE);

                Channel chan = tvServices.GetChannel(chanid);
                if (chan != null) {

                    txtChan.setText(chan.cnum_string);

                    if (chan.logo != null) {
                        File imgFile = new  File(getContext().getFilesDir(), chan.logo);
                        if (imgFile.exists()) {
                            imageView.setImageURI(Uri.fromFile(imgFile));
                            imageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }

                    Resources r = getResources();
                    // Converts dp to pixels. At density 2.0, a 150 dp slot is 300 px and a 50 dp
                    // row is 100 px.
                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteWidth, r.getDisplayMetrics());
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteHeight, r.getDisplayMetrics());
                    int txtsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteFont, r.getDisplayMetrics());

                    // The arrow buttons are as wide as a row is tall and half as high, matching
                    // the height of the header cells.
                    ViewGroup.LayoutParams lp = left.getLayoutParams();
                    lp.width = height;
                    lp.height = height/2;
                    left.setLayoutParams(lp);

                    lp = right.getLayoutParams();
                    lp.width = height;
                    lp.height = height/2;
                    right.setLayoutParams(lp);

                    lp = programGuide0.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide0.setLayoutParams(lp);

                    lp = programGuide1.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide1.setLayoutParams(lp);

                    lp = programGuide2.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide2.setLayoutParams(lp);

                    lp = programGuide3.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide3.setLayoutParams(lp);

                    lp = programGuide4.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide4.setLayoutParams(lp);

                    lp = programGuide5.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide5.setLayoutParams(lp);

                    lp = programGuide6.getLayoutParams();
                    lp.width = width;
                    lp.height = height/2;
                    programGuide6.setLayoutParams(lp);

                    txtChan.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                    lp = txtChan.getLayoutParams();
                    lp.height = height;
                    lp.width = height;
                    txtChan.setLayoutParams(lp);

                    lp = imageView.getLayoutParams();
                    lp.width = height;
                    lp.height = height;
                    imageView.setLayoutParams(lp);

                    // The logo is made clickable and tagged with the channel id that bunhandler
                    // plays; the program cells are set not clickable.
                    imageView.setClickable(true);
                    imageView.setOnClickListener(bunhandler);
                    imageView.setTag(chan.cid);

                    // Index of the program airing at the guide start. A negative index means no
                    // program, and all cells stay hidden.
                    int index = chan.GetIndexforEPG(mv.programGuideStartTime);
                    if (index >= 0) {

                        long len;
                        String txt;

                        // Each following program is shown only while the previous one exists
                        ChannelEPG e = chan.GetEPGByIndex(index);
                        if (e != null) {
                            txt = e.GetShortName();
                            // The first cell runs only from the guide start to the program's end,
                            // so a program that began earlier is clipped at the left edge.
                            len = e.endT - mv.programGuideStartTime;
                            if (len > 0) {

                                bun1.setText(txt);
                                bun1.setVisibility(View.VISIBLE);
                                bun1.setTag(chan.cid);
                                bun1.setClickable(false);
                                bun1.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                lp = bun1.getLayoutParams();
                                // Integer division keeps whole half-hour slots only. Example with
                                // a 300 px slot: 2700 s gives 1 slot, 300 px; 5400 s gives 900 px;
                                // 1200 s gives 0 and falls back to GuideMinWidth.
                                lp.width = (int) (len / 1800) * width;

                                if (lp.width == 0) {
                                    lp.width = GuideMinWidth;
                                }
                                lp.height = height;
                                bun1.setLayoutParams(lp);
                            }

                            // Each later cell uses its program's full length. The lookup for the
                            // next program happens only inside the previous one's null check, so a
                            // missing program ends the row.
                            e = chan.GetEPGByIndex(index + 1);
                            if (e != null) {
                                txt = e.GetShortName();
                                len = e.endT - e.startT;

                                // The second and third programs stay hidden when their length is
                                // not positive, but the lookups after them still run.
                                if (len > 0) {
                                    bun2.setText(txt);
                                    bun2.setVisibility(View.VISIBLE);
                                    bun2.setTag(chan.cid);
                                    bun2.setClickable(false);
                                    bun2.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                    lp = bun2.getLayoutParams();
                                    lp.width = (int) (len / 1800) * width;

                                    if (lp.width == 0) {
                                        lp.width = GuideMinWidth;
                                    }
                                    lp.height = height;
                                    bun2.setLayoutParams(lp);
                                }

                                e = chan.GetEPGByIndex(index + 2);
                                if (e != null) {
                                    txt = e.GetShortName();
                                    len = e.endT - e.startT;
                                    if (len > 0) {

                                        bun3.setText(txt);
                                        bun3.setVisibility(View.VISIBLE);
                                        bun3.setTag(chan.cid);
                                        bun3.setClickable(false);
                                        bun3.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                        lp = bun3.getLayoutParams();
                                        lp.width = (int) (len / 1800) * width;

                                        if (lp.width == 0) {
                                            lp.width = GuideMinWidth;
                                        }
                                        lp.height = height;
                                        bun3.setLayoutParams(lp);
                                    }

                                    e = chan.GetEPGByIndex(index + 3);

                                    if (e != null) {
                                        txt = e.GetShortName();
                                        len = e.endT - e.startT;

                                        {
                                            bun4.setText(txt);
                                            bun4.setVisibility(View.VISIBLE);
                                            bun4.setTag(chan.cid);
                                            bun4.setClickable(false);
                                            bun4.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                            lp = bun4.getLayoutParams();
                                            lp.width = (int) (len / 1800) * width;

                                            if (lp.width == 0) {
                                                lp.width = GuideMinWidth;
                                            }
                                            lp.height = height;
                                            bun4.setLayoutParams(lp);
                                        }

                                        e = chan.GetEPGByIndex(index + 4);
                                        if (e != null) {
                                            txt = e.GetShortName();
                                            len = e.endT - e.startT;

                                            {
                                                bun5.setText(txt);
                                                bun5.setVisibility(View.VISIBLE);
                                                bun5.setTag(chan.cid);
                                                bun5.setClickable(false);
                                                bun5.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                                lp = bun5.getLayoutParams();
                                                lp.width = (int) (len / 1800) * width;

                                                if (lp.width == 0) {
                                                    lp.width = GuideMinWidth;
                                                }
                                                lp.height = height;
                                                bun5.setLayoutParams(lp);
                                            }

                                            e = chan.GetEPGByIndex(index + 5);
                                            if (e != null) {
                                                txt = e.GetShortName();
                                                len = e.endT - e.startT;

                                                {
                                                    bun6.setText(txt);
                                                    bun6.setVisibility(View.VISIBLE);
                                                    bun6.setTag(chan.cid);
                                                    bun6.setClickable(false);
                                                    bun6.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                                    lp = bun6.getLayoutParams();
                                                    lp.width = (int) (len / 1800) * width;

                                                    if (lp.width == 0) {
                                                        lp.width = GuideMinWidth;
                                                    }
                                                    lp.height = height;
                                                    bun6.setLayoutParams(lp);
                                                }

                                                e = chan.GetEPGByIndex(index + 6);
                                                if (e != null) {
                                                    txt = e.GetShortName();
                                                    len = e.endT - e.startT;

                                                    {
                                                        bun7.setText(txt);
                                                        bun7.setVisibility(View.VISIBLE);
                                                        bun7.setTag(chan.cid);
                                                        bun7.setClickable(false);
                                                        bun7.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                                        lp = bun7.getLayoutParams();
                                                        lp.width = (int) (len / 1800) * width;

                                                        if (lp.width == 0) {
                                                            lp.width = GuideMinWidth;
                                                        }
                                                        lp.height = height;
                                                        bun7.setLayoutParams(lp);
                                                    }

                                                    e = chan.GetEPGByIndex(index + 7);
                                                    if (e != null) {
                                                        txt = e.GetShortName();
                                                        len = e.endT - e.startT;

                                                        {
                                                            bun8.setText(txt);
                                                            bun8.setVisibility(View.VISIBLE);
                                                            bun8.setTag(chan.cid);
                                                            bun8.setClickable(false);
                                                            bun8.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);

                                                            lp = bun8.getLayoutParams();
                                                            lp.width = (int) (len / 1800) * width;

                                                            if (lp.width == 0) {
                                                                lp.width = GuideMinWidth;
                                                            }
                                                            lp.height = height;
                                                            bun8.setLayoutParams(lp);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return rowView;
            } catch (Exception g) {
                System.out.println(g.toString()) ;
            }
            return null;
        }

    }

    /**
     * Reacts to taps on row views. Button is tested before TextView because a Button is a
     * TextView. The logo image, whose tag getView set to the channel id, starts playback.
     */
    View.OnClickListener bunhandler = new View.OnClickListener() {
        public void onClick(View v) {
            stopTimer();
            if (v instanceof Button) {
                String tag = (String) v.getTag();
            } else if (v instanceof TextView) {
                String tag = (String) v.getTag();
            } else if (v instanceof ImageView) {
                int cid = (int) v.getTag();
                PlayList(cid);
            }
        };
    };

    View.OnClickListener leftHandler = new View.OnClickListener() {
        public void onClick(View v) {

            // Same as the left key: moves the guide to the selected channel's previous program
            // time and relabels the header and rows.
            int cid = (int)sampleAdapter.getItem(selectedid);
            Channel channel = tvServices.GetChannel(cid);

            long prevTime = channel.GetPrevProgramGuide(programGuideStartTime);
            UpdateViewProgramGuideTime(prevTime);
        }
    };

    View.OnClickListener rightHandler = new View.OnClickListener() {
        public void onClick(View v) {

            // Same as the right key: moves the guide to the selected channel's next program time.
            int cid = (int)sampleAdapter.getItem(selectedid);
            Channel channel = tvServices.GetChannel(cid);

            long nextTime = channel.GetNextProgramGuide(programGuideStartTime);
            UpdateViewProgramGuideTime(nextTime);
        }
    };

    /**
     * Marker row type. Channel-number lookups skip it, a click on it plays nothing, and
     * onSampleNumber only selects it.
     */
    public static class Header {
        public final String name;
        public Header (String name) {
            this.name = name;
        }
    }


    // For the Player Handling
    public void StartPlayer(String URL, int id, String desc) {

        // Only URLs ending in "m3u8" (case-sensitive) launch PlayerActivity.
        if (URL != null && URL.length() >= 4 && URL.substring(URL.length()-4).matches ("m3u8")) {
            // The four-character tail is matched against "m3u8" as a regex with no special
            // characters, which amounts to an exact comparison: ".../live.m3u8" passes and
            // ".../live.ts" does not. The stream goes in as the intent data, with the channel id
            // and dialog text as extras.
            Intent playerIntent = new Intent(getApplicationContext(), PlayerActivity.class).setData(Uri.parse(URL)).putExtra("livecontent", true).putExtra("ChannelId", id).putExtra("DISPLAYINFO", desc);

            startActivity(playerIntent);
        } else {
            // Nothing starts: the dialog goes, and the status loop, whose next tick is pending,
            // goes on and restarts the preview.
            finishedRunningChannel();
            finishTimer = false;
            // The forced redraw queues the selected channel's preview again, since PlayList
            // stopped it.
            UpdateView(selectedid, true, true);
        }

    }


    // Code for the ExoPlayer

    private static final String TAG = "PlayerActivity";


    /**
     * Only TYPE_HLS is accepted by getRendererBuilder, and RunChannelPreview sets that type.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private static final int MENU_GROUP_TRACKS = 1;
    /**
     * Shifts track indices into menu item ids: track i becomes item i + 2, and onTrackItemClick
     * subtracts the offset back.
     */
    private static final int ID_OFFSET = 2;

    private DemoPlayer player;
    /**
     * Set for a new player and after an error. preparePlayer prepares only when it is set, so a
     * retry prepares the same player again.
     */
    private boolean playerNeedsPrepare;

    /**
     * When set, onPause keeps the player and marks it backgrounded instead of releasing it. It is
     * toggled from the audio popup.
     */
    private boolean enableBackgroundAudio;

    private Uri contentUri;
    private int contentType;

    private View shutterView;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private TextView debugTextView;
    private TextView playerStateTextView;
    private SubtitleLayout subtitleLayout;
    private Button videoButton;
    private Button audioButton;
    private Button textButton;
    private Button retryButton;

    private MediaController mediaController;
    private AudioCapabilities audioCapabilities;


    private View debugRootView;

    // Activity lifecycle

    @Override
    public void onPause() {
        // Also called directly by the preview code, so it must do nothing harmful when no player
        // exists. The shutter covers the surface whenever a player was present.
        super.onPause();
        if (player != null) {
            if (!enableBackgroundAudio) {
                releasePlayer();
            } else {
                player.setBackgrounded(true);
            }
            shutterView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tick, so the loop cannot run against a destroyed activity.
        mHandler.removeCallbacks(mStatusChecker);

        if (player != null) {
            releasePlayer();
            stopTimer();
        }
    }

    // OnClickListener methods
    @Override
    public void onClick(View view) {
        if (view == retryButton) {
            // Retry reuses the existing player if there is one. preparePlayer only prepares it
            // again because onError set playerNeedsPrepare.
            preparePlayer(true);
        }
    }

    // AudioCapabilitiesReceiver.Listener methods

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // A change rebuilds the player so it picks up the new audio capabilities. With no change,
        // only backgrounding is lifted.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer(true);
        } else if (player != null) {
            player.setBackgrounded(false);
        }
    }

    // User controls

    private void updateButtonVisibilities() {
        // The retry button is visible exactly while a prepare is pending. Each track button
        // appears only when the player reports tracks of that type.
        retryButton.setVisibility(playerNeedsPrepare ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(haveTracks(DemoPlayer.TYPE_VIDEO) ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(haveTracks(DemoPlayer.TYPE_AUDIO) ? View.VISIBLE : View.GONE);
        textButton.setVisibility(haveTracks(DemoPlayer.TYPE_TEXT) ? View.VISIBLE : View.GONE);
    }

    private boolean haveTracks(int type) {
        return player != null && player.getTrackCount(type) > 0;
    }

    public void showVideoPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, DemoPlayer.TYPE_VIDEO);
        popup.show();
    }

    public void showAudioPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.enable_background_audio);
        // The background-audio item has id and group Menu.NONE. onTrackItemClick rejects it by
        // group, and track ids start at ID_OFFSET so they do not clash with it.
        final MenuItem backgroundAudioItem = menu.findItem(Menu.NONE);
        backgroundAudioItem.setCheckable(true);
        backgroundAudioItem.setChecked(enableBackgroundAudio);
        OnMenuItemClickListener clickListener = new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == backgroundAudioItem) {
                    // isChecked still reports the state before the tap, so negating it toggles the
                    // setting. The popup is rebuilt from the field the next time it opens.
                    enableBackgroundAudio = !item.isChecked();
                    return true;
                }
                return false;
            }
        };
        configurePopupWithTracks(popup, clickListener, DemoPlayer.TYPE_AUDIO);
        popup.show();
    }

    public void showTextPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, DemoPlayer.TYPE_TEXT);
        popup.show();
    }

    public void showVerboseLogPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.logging_normal);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.logging_verbose);
        menu.setGroupCheckable(Menu.NONE, true, true);
        // Checks Verbose when all library log tags are enabled and Normal otherwise. The choice
        // applies at once through VerboseLogUtil.
        menu.findItem((VerboseLogUtil.areAllTagsEnabled()) ? 1 : 0).setChecked(true);
        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    VerboseLogUtil.setEnableAllTags(false);
                } else {
                    VerboseLogUtil.setEnableAllTags(true);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Fills a popup with an Off entry and one entry per track of the given type, and checks the
     * current one. Clicks go first to the custom listener, then to onTrackItemClick. With no
     * player or no tracks, the popup is left without track entries or a listener.
     */
    private void configurePopupWithTracks(PopupMenu popup,
                                          final OnMenuItemClickListener customActionClickListener,
                                          final int trackType) {
        if (player == null) {
            return;
        }
        int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0) {
            return;
        }
        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return (customActionClickListener != null
                        && customActionClickListener.onMenuItemClick(item))
                        || MainChannelList.this.onTrackItemClick(item, trackType);
            }
        });
        Menu menu = popup.getMenu();
        // ID_OFFSET ensures we avoid clashing with Menu.NONE (which equals zero).
        menu.add(MENU_GROUP_TRACKS, DemoPlayer.TRACK_DISABLED + ID_OFFSET, Menu.NONE, R.string.off);
        for (int i = 0; i < trackCount; i++) {
            menu.add(MENU_GROUP_TRACKS, i + ID_OFFSET, Menu.NONE,
                    buildTrackName(player.getTrackFormat(trackType, i)));
        }
        menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);
        // If the selected track equals TRACK_DISABLED, the Off entry is checked, since both use
        // the same offset.
        menu.findItem(player.getSelectedTrack(trackType) + ID_OFFSET).setChecked(true);
    }

    /**
     * Adaptive formats are named "auto"; others join their available parts with ", ". Example for
     * video at 1280×720, 2500000 bit/s, track id "1": "1280x720, 2.50Mbit,  (1)". An all-empty
     * result becomes "unknown".
     */
    private static String buildTrackName(MediaFormat format) {
        String trackName;
        if (format.adaptive) {
            trackName = "auto";
        } else {
            if (MimeTypes.isVideo(format.mimeType)) {
                trackName = joinWithSeparator(joinWithSeparator(buildResolutionString(format),
                                buildBitrateString(format)), buildTrackIdString(format));
            } else if (MimeTypes.isAudio(format.mimeType)) {
                trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                                buildAudioPropertyString(format)), buildBitrateString(format)),
                        buildTrackIdString(format));
            } else {
                trackName = joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                        buildBitrateString(format)), buildTrackIdString(format));
            }
            if (trackName.length() == 0) {
                trackName = "unknown";
            }
        }
        return trackName;
    }

    private static String buildResolutionString(MediaFormat format) {
        return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    private static String buildAudioPropertyString(MediaFormat format) {
        return format.channelCount == MediaFormat.NO_VALUE || format.sampleRate == MediaFormat.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildLanguageString(MediaFormat format) {
        // "und" is the ISO 639 code for an undetermined language and is treated as no language.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }

    private static String buildBitrateString(MediaFormat format) {
        return format.bitrate == MediaFormat.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String joinWithSeparator(String first, String second) {
        // An empty side is dropped instead of leaving a stray separator: ("", "b") gives "b", and
        // ("a", "b") gives "a, b".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }

    private static String buildTrackIdString(MediaFormat format) {
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    private boolean onTrackItemClick(MenuItem item, int type) {
        // Only items in the track group are handled. The item id minus ID_OFFSET is the track
        // index, or TRACK_DISABLED for Off.
        if (player == null || item.getGroupId() != MENU_GROUP_TRACKS) {
            return false;
        }
        player.setSelectedTrack(type, item.getItemId() - ID_OFFSET);
        return true;
    }

    private void toggleControlsVisibility()  {
        mediaController.hide();
    }

    private void showControls() {
        mediaController.show(0);
    }

    // DemoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        updateButtonVisibilities();
    }

    @Override
    public void onError(Exception e) {
        // Marks the player for re-preparing, so retry works without rebuilding it, and shows the
        // otherwise hidden controls.
        playerNeedsPrepare = true;
        updateButtonVisibilities();
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        // Once video reports a size, the shutter shown by onPause is lifted.
        shutterView.setVisibility(View.GONE);
    }

    // DemoPlayer.CaptionListener implementation

    @Override
    public void onCues(List<Cue> cues) {
        subtitleLayout.setCues(cues);
    }

    // DemoPlayer.Id3MetadataListener implementation

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        // The frames are only logged by type; nothing on screen depends on them.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s",
                        privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player built before the surface existed gets the surface here. preparePlayer also sets
        // it, so either order works.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaches the player from the surface before the surface goes away.
            player.blockingClearSurface();
        }
    }

    // Internal methods

    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "SyviRo");
        switch (contentType) {
            case TYPE_HLS:
                return new HlsRendererBuilder(this, userAgent, contentUri.toString());
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * Builds the player once and reuses it until releasePlayer clears the field. Listeners are
     * registered before prepare, so early state changes and errors reach this activity. The
     * surface and the play flag are set on every call.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new DemoPlayer(getRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.seekTo(0);
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
            updateButtonVisibilities();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    private void releasePlayer() {
        // Nulling the field is what makes the next preparePlayer build a fresh player for the new
        // URL.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // Utility methods

    @TargetApi(23)
    private boolean requiresPermission(Uri uri) {
        return false;
    }

    @TargetApi(23)
    private boolean maybeRequestPermission() {
        return false;
    }

    private static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
                : uri.getLastPathSegment();
        return Util.inferContentType(lastPathSegment);
    }

    private static final class KeyCompatibleMediaController extends MediaController {

        private MediaController.MediaPlayerControl playerControl;

        public KeyCompatibleMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl playerControl) {
            super.setMediaPlayer(playerControl);
            this.playerControl = playerControl;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (playerControl.canSeekForward() && (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() + 15000); // milliseconds
                    show();
                }
                return true;
            } else if (playerControl.canSeekBackward() && (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() - 5000); // milliseconds
                    show();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * From API 19 the user's system caption style and font scale are used. Older devices get the
     * library default at scale 1.0, so the subtitle size is the default fraction times that scale.
     */
    private void configureSubtitleView() {
        CaptionStyleCompat captionStyle;
        float captionTextSize;
        if (Util.SDK_INT >= 19) {
            captionStyle = getUserCaptionStyleV19();
            captionTextSize = getUserCaptionFontScaleV19();
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
            captionTextSize = 1.0f;
        }
        subtitleLayout.setStyle(captionStyle);
        subtitleLayout.setFractionalTextSize(SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION
                * captionTextSize);
    }

    @TargetApi(19)
    private float getUserCaptionFontScaleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    @TargetApi(19)
    private CaptionStyleCompat getUserCaptionStyleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }
}
