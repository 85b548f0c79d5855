/*
 * Creates a DemoPlayer with an HlsRendererBuilder for the intent's address in onResume and
 * releases it in onPause, so each return to the screen loads the playlist again and starts
 * playing. The surface callbacks pass the view's surface to the player as it comes and goes. The
 * listener callbacks show the controller once the player is ready and add failures below the info
 * text.
 */
package ca.syviro.surftv.surftv;

import Player.DemoPlayer;
import Player.HlsRendererBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.android.exoplayer.util.Util;

/**
 * Plays the HLS stream given as the intent's data and shows DISPLAYINFO. Recorded content
 * (livecontent false) gets a MediaController so that it can be paused and sought.
 */
public class PlayerActivity extends Activity implements SurfaceHolder.Callback, DemoPlayer.Listener {

    private DemoPlayer player;
    private SurfaceView surfaceView;
    private TextView infoView;
    private MediaController mediaController;
    private boolean liveContent;
    private String displayInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        infoView = (TextView) findViewById(R.id.display_info);

        // With no extra the content counts as live, so no controller is created.
        liveContent = getIntent().getBooleanExtra("livecontent", true);
        displayInfo = getIntent().getStringExtra("DISPLAYINFO");
        infoView.setText(displayInfo);
        if (!liveContent) {
            mediaController = new MediaController(this);
            mediaController.setAnchorView(findViewById(R.id.root));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        preparePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }

    private void preparePlayer() {
        // Guards against building a second player while one exists.
        if (player != null) {
            return;
        }
        String userAgent = Util.getUserAgent(this, "SyviRo");
        player = new DemoPlayer(new HlsRendererBuilder(this, userAgent, getIntent().getData().toString()));
        player.addListener(this);
        if (mediaController != null) {
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
        }
        player.prepare();
        // The surface may not exist yet; surfaceCreated passes it again once it does.
        player.setSurface(surfaceView.getHolder().getSurface());
        // Play is requested before the tracks arrive, so the position clock starts from here.
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == DemoPlayer.STATE_READY && mediaController != null) {
            // The controller appears each time the state becomes ready.
            mediaController.show();
        }
    }

    @Override
    public void onError(Exception e) {
        // Built from displayInfo each time, so a later error replaces an earlier one instead of
        // adding to it.
        infoView.setText(displayInfo + "\nPlayback failed: " + e.getMessage());
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.blockingClearSurface();
        }
    }
}
