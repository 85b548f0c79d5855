/*
 * Keeps player state for the screens. prepare moves to STATE_PREPARING and hands the player to the
 * RendererBuilder. The builder's answer, onRenderers or onRenderersError, is moved onto the main
 * thread and applied only while still preparing. It gives STATE_READY with track formats and
 * duration, or STATE_IDLE with an error. Listeners hear every state change and every play or pause
 * change. The playback position comes from the last saved position plus elapsed-realtime time
 * while playing and ready. PlayerControl maps all of this onto MediaController.
 */
package Player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player that the screens drive: its state, listeners, tracks and track choice, and the
 * playback position. A RendererBuilder gives it the stream's tracks; decoding and drawing are the
 * ExoPlayer engine's (a stand-in here, see README).
 */
public class DemoPlayer {

    /** Builds the player's tracks, then calls onRenderers, or onRenderersError when it fails. */
    public interface RendererBuilder {
        /**
         * prepare calls cancel before starting a new build, and release calls it too.
         */
        void buildRenderers(DemoPlayer player);
        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;

    /**
     * Any negative index counts as disabled in setSelectedTrack and getSelectedFormat, not only
     * -1.
     */
    public static final int TRACK_DISABLED = -1;
    public static final int TRACK_DEFAULT = 0;

    /**
     * trackFormats and selectedTracks have one slot per TYPE_ value.
     */
    public static final int RENDERER_COUNT = 3;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    private final RendererBuilder rendererBuilder;
    private final Handler mainHandler;
    /**
     * Copy-on-write, so a listener added during a notification loop does not break that loop.
     */
    private final CopyOnWriteArrayList<Listener> listeners;
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;

    private int state;
    private boolean playWhenReady;
    private boolean backgrounded;
    private Surface surface;
    private MediaFormat[][] trackFormats;
    /**
     * Video and audio start on their first track, and text starts off.
     */
    private final int[] selectedTracks;
    // In milliseconds; durationMs is -1 for live streams. The position runs from positionSince
    // while playing.
    private long durationMs;
    private long positionMs;
    private long positionSince;
    private final PlayerControl playerControl;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        // Bound to the main looper, so builder answers from any thread run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listeners = new CopyOnWriteArrayList<Listener>();
        this.state = STATE_IDLE;
        // Empty rows make getTrackCount return 0 before preparation instead of throwing.
        this.trackFormats = new MediaFormat[RENDERER_COUNT][0];
        this.selectedTracks = new int[] {TRACK_DEFAULT, TRACK_DEFAULT, TRACK_DISABLED};
        this.durationMs = -1;
        this.playerControl = new PlayerControl();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void prepare() {
        if (state != STATE_IDLE) {
            // Cancels a build still running from an earlier prepare.
            rendererBuilder.cancel();
        }
        trackFormats = new MediaFormat[RENDERER_COUNT][0];
        // The state is set before the build starts, so the builder's answer finds STATE_PREPARING.
        setState(STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the RendererBuilder, from any thread, with the tracks of each type. */
    void onRenderers(final MediaFormat[][] formats, final long streamDurationMs) {
        mainHandler.post(new Runnable() {
            public void run() {
                // An answer that arrives after release, or a second answer, is dropped.
                if (state != STATE_PREPARING) {
                    return;
                }
                trackFormats = formats;
                durationMs = streamDurationMs;
                setState(STATE_READY);
                // A size is reported only when the selected video track has a known positive width
                // and height, with rotation 0 and ratio 1. Nothing is reported while backgrounded,
                // because the video track then reads as disabled.
                MediaFormat video = getSelectedFormat(TYPE_VIDEO);
                if (video != null && video.width > 0 && video.height > 0) {
                    for (Listener listener : listeners) {
                        listener.onVideoSizeChanged(video.width, video.height, 0, 1f);
                    }
                }
            }
        });
    }

    /** Called by the RendererBuilder, from any thread, when the stream can't be played. */
    void onRenderersError(final Exception e) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (state != STATE_PREPARING) {
                    return;
                }
                setState(STATE_IDLE);
                for (Listener listener : listeners) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Every state change goes to all listeners together with the current playWhenReady.
     */
    private void setState(int newState) {
        state = newState;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public void setPlayWhenReady(boolean play) {
        // Unchanged values return early, so listeners are not told twice.
        if (play == playWhenReady) {
            return;
        }
        // The position is frozen at the moment of change and the clock restarts. For example,
        // playing from 10 000 ms and pausing 4 s later stores 14 000, which then stays.
        positionMs = getCurrentPosition();
        positionSince = SystemClock.elapsedRealtime();
        playWhenReady = play;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    public void seekTo(long position) {
        // With a 60 000 ms duration, 70 000 becomes 60 000 and -5 becomes 0. For live streams (-1)
        // only the floor of 0 applies.
        positionMs = Math.max(0, durationMs >= 0 ? Math.min(position, durationMs) : position);
        positionSince = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        long position = positionMs;
        // For example, positionMs 5 000 with positionSince 2 s ago, while playing and ready, gives
        // 7 000, capped at the duration when one is known.
        if (playWhenReady && state == STATE_READY) {
            position += SystemClock.elapsedRealtime() - positionSince;
        }
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void blockingClearSurface() {
        // Only drops the stored surface reference.
        surface = null;
    }

    /** In the background the video track is off; the chosen track comes back in the foreground. */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    public int getTrackCount(int type) {
        // A type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return trackFormats[type].length;
    }

    public MediaFormat getTrackFormat(int type, int index) {
        return trackFormats[type][index];
    }

    public int getSelectedTrack(int type) {
        if (type == TYPE_VIDEO && backgrounded) {
            return TRACK_DISABLED;
        }
        return selectedTracks[type];
    }

    public void setSelectedTrack(int type, int index) {
        // An index past the track count is ignored. Before preparation the count is 0, so any
        // non-negative choice is ignored then.
        if (index >= getTrackCount(type)) {
            return;
        }
        selectedTracks[type] = index;
        // Turning text off sends an empty cue list, so the captions shown are cleared.
        if (type == TYPE_TEXT && index < 0 && captionListener != null) {
            captionListener.onCues(Collections.<Cue>emptyList());
        }
    }

    private MediaFormat getSelectedFormat(int type) {
        int index = getSelectedTrack(type);
        // Gives null for a disabled track or an index beyond the current tracks.
        return index >= 0 && index < getTrackCount(type) ? trackFormats[type][index] : null;
    }

    public void release() {
        // Listeners are not notified here and stay registered; the position and tracks are kept.
        rendererBuilder.cancel();
        state = STATE_IDLE;
        surface = null;
        playWhenReady = false;
    }

    private class PlayerControl implements MediaController.MediaPlayerControl {
        public void start() {
            setPlayWhenReady(true);
        }

        public void pause() {
            setPlayWhenReady(false);
        }

        public int getDuration() {
            // Live streams report 0, and the duration is cast to int milliseconds.
            return durationMs < 0 ? 0 : (int) durationMs;
        }

        public int getCurrentPosition() {
            return (int) DemoPlayer.this.getCurrentPosition();
        }

        public void seekTo(int position) {
            DemoPlayer.this.seekTo(position);
        }

        public boolean isPlaying() {
            // Reports the play request, so it is true even while still preparing.
            return playWhenReady;
        }

        public int getBufferPercentage() {
            return state == STATE_READY ? 100 : 0;
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            // Seeking is offered only when the duration is known.
            return durationMs >= 0;
        }

        public boolean canSeekForward() {
            return durationMs >= 0;
        }

        public int getAudioSessionId() {
            return 0;
        }
    }
}
