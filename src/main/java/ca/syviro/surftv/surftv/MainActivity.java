/*
 * Polls the shared TVServices state once per second on the main thread, and from that state drives
 * login, programme guide, token and recording refreshes. mStatusChecker calls UpdateView and
 * reposts itself through mHandler until onPause sets finishTimer, and onResume restarts it.
 * UpdateView reads GetState, opens the login screen or shows errors, and starts an
 * InitalizeTVServices task whose mode picks which TVServices calls run off the main thread. The
 * four menu TextViews stay hidden until the state reaches TV_READY. Clicks or D-pad keys then open
 * the other screens, which reach the same TVServices through the static GetTvServices.
 */
package ca.syviro.surftv.surftv;

import General.PVRecordings;
import General.TVServices;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

public class MainActivity extends Activity {
    /**
     * Holds only the most recently started task, so several can be running at once. A new instance
     * is made for every run because an AsyncTask can execute only once.
     */
    InitalizeTVServices mAuthTask = null;
    /**
     * Counts one-second ticks spent waiting. A connection error restarts the task once this passes
     * 30 (about 31 s), a guide download once it passes 300, and TV_READY resets it.
     */
    public int delayedDownload = 0;

    TextView txStatus;
    /**
     * Static so other activities read it through GetTvServices; each onCreate replaces it with a
     * new instance.
     */
    static TVServices mainTVServices;
    /**
     * 5*1000*3600 = 18,000,000 ms, five hours; the token and on-demand intervals below are
     * 3,600,000 ms, one hour.
     */
    final private long intervalToUpdatePVR = 5*1000*3600;
    final private long intervalToUpdateProgramGuide = 5*1000*3600;
    final private long intervalToUpdateToken = 1000*3600;
    final private long intervalToUpdateOnDemand = 1000*3600;
    /**
     * Poll period of mStatusChecker in milliseconds.
     */
    private int tryInterval = 1*1000;
    private boolean finishTimer = false;
    public static TVServices GetTvServices() {return mainTVServices; }

    /**
     * Reads mHandler only when it runs, so it can be created before onCreate assigns the handler.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if(finishTimer == false) {
                UpdateView();
                mHandler.postDelayed(mStatusChecker, tryInterval);
            }
        }
    };
    private Handler mHandler;
    private void UpdateView()
    {   int ret = mainTVServices.GetState();
        if (ret == 0)  {
            mainTVServices.state = TVServices.TV_LOGIN_STARTED;
            mAuthTask = new InitalizeTVServices(mainTVServices, false, true, 0);
            mAuthTask.execute();
        } else if (ret < 0)  {
            if (ret == TVServices.ERROR_EMPTY_USER ||
                ret == TVServices.INVALID_USER_PASS) {
                // The state is changed after the login page opens so that later ticks no longer
                // match these two errors and don't open it again.
                showLoginPage();
                mainTVServices.state = TVServices.ERROR_OPENED_LOGINPAGE;
            } else if (ret == TVServices.ERROR_CONNECTION_ERROR)    {
                txStatus.setText("Error: "+ret+" "+ mainTVServices.lasterror +", retrying ... ");
                delayedDownload ++;
                if (delayedDownload > 30)   {
                    // Full retry, but with forceEPG false.
                    mAuthTask = new InitalizeTVServices(mainTVServices, false, false, 0);
                    mAuthTask.execute();
                    delayedDownload=0;
                }
            } else  {
                txStatus.setText("Error: "+ret+" "+ mainTVServices.lasterror +" ");
            }
        } else if (ret == TVServices.TV_LOGIN_STARTED)  {
            txStatus.setText("Initializing  ... ");
        } else if (ret == TVServices.TV_INITIALIZED_MAIN) {
            txStatus.setText("Initializing  ... ");
            // Starts a full task only if this activity has not started any task yet.
            if (mAuthTask == null)  {
                mAuthTask = new InitalizeTVServices(mainTVServices, false, true, 0);
                mAuthTask.execute();
            }
        } else if ( ret== TVServices.TV_READY) {
            txStatus.setText("Ready ... ");
            delayedDownload = 0;
            // Milliseconds, as onCreate sets the deadlines.
            long t  = System.currentTimeMillis();
            // May need to grab new tokens
            if (mainTVServices.lastUpdate < t) {
                // Mode 0 reruns login and every update. The deadline then moves five hours ahead,
                // so the ticks in between skip this.
                mAuthTask = new InitalizeTVServices(mainTVServices, false, true, 0);
                mAuthTask.execute();
                mainTVServices.lastUpdate = t + intervalToUpdateProgramGuide;
            }
            if (mainTVServices.lastUpdateTokens < t) {
                // Mode 2 refreshes only the on-demand token, then waits an hour.
                mAuthTask = new InitalizeTVServices(mainTVServices, false, true, 2);
                mAuthTask.execute();
                mainTVServices.lastUpdateTokens = t + intervalToUpdateToken;
            }
        } else  {
            // Any other positive state is shown with its number. After 301 ticks (about five
            // minutes) the full task is started again.
            txStatus.setText(" " + ret +"-Downloading Programming Guide - Please wait ...");
            delayedDownload ++;
            if (delayedDownload > 300)   {
                mAuthTask = new InitalizeTVServices(mainTVServices, false, true, 0);
                mAuthTask.execute();
                delayedDownload=0;
            }
        }

        // Reread because this tick may already have changed the state above.
        if (mainTVServices.GetState() < TVServices.TV_READY)    {
            TextView tshows = (TextView) findViewById(R.id.shows);
            tshows.setVisibility(View.INVISIBLE);
            TextView tlivetv = (TextView) findViewById(R.id.livetv);
            tlivetv.setVisibility(View.INVISIBLE);
            TextView tapps = (TextView) findViewById(R.id.apps);
            tapps.setVisibility(View.INVISIBLE);
            TextView tpvrshows = (TextView) findViewById(R.id.pvrshows);
            tpvrshows.setVisibility(View.INVISIBLE);
        }   else    {
            TextView tshows = (TextView) findViewById(R.id.shows);
            tshows.setVisibility(View.VISIBLE);
            TextView tlivetv = (TextView) findViewById(R.id.livetv);
            tlivetv.setVisibility(View.VISIBLE);
            TextView tapps = (TextView) findViewById(R.id.apps);
            tapps.setVisibility(View.VISIBLE);
            TextView tpvrshows = (TextView) findViewById(R.id.pvrshows);
            tpvrshows.setVisibility(View.VISIBLE);
        }
        if (mainTVServices.GetState() == TVServices.TV_READY)   {
            long t2  = System.currentTimeMillis();
            if (mainTVServices.timeToUpdatePVR < t2) {
                // The deadline moves five hours ahead before the PVR-only task starts, so ticks in
                // between don't start it again.
                mainTVServices.timeToUpdatePVR = t2 + intervalToUpdatePVR;
                mAuthTask = new InitalizeTVServices(mainTVServices, true, true, 0);
                mAuthTask.execute();
            }
        }
    }
    /**
     * Runs TVServices calls off the main thread. PVROnly takes precedence over mode, and mode
     * values outside 0 to 3 do nothing.
     */
    public class InitalizeTVServices extends AsyncTask<Void, Void, Boolean> {

        private TVServices tv;
        private boolean force, PVROnly;
        private int mode;

        //0 = login, then update EPG, on-demand token and on-demand data
        //1 = update EPG
        //2 = update on-demand token
        //3 = update on-demand data
        InitalizeTVServices(TVServices tv, boolean PVROnly, boolean forceEPG, int mode) {
            this.tv = tv;
            this.force = forceEPG;
            this.PVROnly = PVROnly;
            this.mode = mode;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception ends the run with false, and the remaining calls in the sequence are
            // skipped.
            try {
                if (PVROnly)    {
                    //load pvr shows
                    List<PVRecordings> listShows = tv.GetPVRRecordings();
                    // A null list counts as success with nothing to fetch.
                    if (listShows ==  null) return true;
                    for (int i = 0; i < listShows.size(); i++) {
                        PVRecordings pvr = listShows.get(i);
                        // Recordings are fetched one after another, in list order.
                        tv.RetrivePVRRecording(pvr);
                    }
                } else  {
                    if (mode > 0) {
                        if (mode == 1 ) {
                            tv.UpdateEPG(force);
                        } else if (mode == 2) {
                            tv.UpdateOnDemandToken();
                        } else if (mode == 3) {
                            tv.UpdateOnDemand();
                        }
                    } else  {
                        // Mode 0 runs the four steps in this order; one failing step stops the
                        // steps after it.
                        tv.LoginRequest();
                        tv.UpdateEPG(force);
                        tv.UpdateOnDemandToken();
                        tv.UpdateOnDemand();
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * The result is ignored here, so success or failure never reaches the UI directly.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainTVServices = new TVServices(this);
        mHandler = new Handler();
        // Starts polling at once; onResume then replaces this pending tick with a delayed one.
        mHandler.post(mStatusChecker);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        txStatus = (TextView) findViewById(R.id.status);
        txStatus.setText("Initalizing...");

        TextView txt = (TextView) findViewById(R.id.apps);
        txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPVRSettings();
            }
        });
        txt = (TextView) findViewById(R.id.pvrshows);
        txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPVRShows();
            }
        });
        txt = (TextView) findViewById(R.id.shows);
        txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRecordings();
            }
        });
        txt = (TextView) findViewById(R.id.livetv);
        txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMainChannelList();
            }
        });
        // Each deadline starts one interval after creation, so the ready branch refreshes the
        // guide and tokens only after that much time, not on the first ready tick.
        mainTVServices.lastUpdate = System.currentTimeMillis() + intervalToUpdateProgramGuide;
        mainTVServices.lastUpdateOnDemand = System.currentTimeMillis() + intervalToUpdateOnDemand;
        mainTVServices.lastUpdateTokens = System.currentTimeMillis() + intervalToUpdateToken;

    }

    @Override
    public void onResume()   {
        super.onResume();
        finishTimer = false;
        // In place of the tick that onCreate or the last resume posted, so one poll loop runs.
        mHandler.removeCallbacks(mStatusChecker);
        mHandler.postDelayed(mStatusChecker, tryInterval);
    }
    @Override
    public void onPause()   {
        super.onPause();
        // Stops the reposting. A tick that is already queued still runs, but it does nothing.
        finishTimer = true;
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Opened by the apps text or D-pad up. Unlike the channel list and recordings, this screen is
     * not gated on state.
     */
    private void showPVRSettings() {
        String category = "PVRSettings";
        Intent listIntent = new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_CATEGORY, category);
        startActivity(listIntent);
    }
    private void showPVRShows() {
        String category = "PVRShows";
        Intent listIntent = new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_CATEGORY, category);
        startActivity(listIntent);
    }

    private void showMainChannelList()  {
        // Ignored until the state reaches TV_READY.
        if (mainTVServices.GetState() >= TVServices.TV_READY)    {
            Intent i = new Intent(this, MainChannelList.class);
            startActivity(i);
        }
    }
    private void showRecordings()  {
        if (mainTVServices.GetState() >= TVServices.TV_READY)    {
            Intent i = new Intent(this, RecordingsMain.class);
            startActivity(i);
        }
    }
    private void showLoginPage()  {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)  {
        // Left, centre, Enter and Space open the channel list, right opens recordings, down opens
        // PVR shows and up opens PVR settings. Every key is then passed on to super.
        switch (keyCode)    {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showMainChannelList();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showRecordings();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showPVRShows();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showPVRSettings();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                showMainChannelList();
                break;

        }
        return super.onKeyUp(keyCode, event);
    }
}
