// Stand-in for ExoPlayer r1 (not served by any registry reached here): only the members that the
// app calls. It decodes and draws nothing; see README.
package com.google.android.exoplayer;

/** The description of one track. */
public class MediaFormat {
    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final boolean adaptive;

    /**
     * Holds no duration, maximum input size or initialization data, unlike ExoPlayer's
     * MediaFormat.
     */
    private MediaFormat(String trackId, String mimeType, int bitrate, int width, int height,
                        int channelCount, int sampleRate, String language) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        // Always false here; ExoPlayer's copyAsAdaptive makes adaptive formats.
        this.adaptive = false;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate,
                                                int width, int height) {
        return new MediaFormat(trackId, mimeType, bitrate, width, height, NO_VALUE, NO_VALUE, null);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
                                                int channelCount, int sampleRate, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, NO_VALUE, NO_VALUE, channelCount, sampleRate,
                language);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, String language) {
        return new MediaFormat(trackId, mimeType, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language);
    }
}
