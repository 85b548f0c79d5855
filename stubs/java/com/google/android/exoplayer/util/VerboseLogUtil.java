// Stand-in for ExoPlayer r1 (not served by any registry reached here): only the members that the
// app calls. It decodes and draws nothing; see README.
package com.google.android.exoplayer.util;

public final class VerboseLogUtil {
    private static volatile boolean enableAllTags;

    public static boolean areAllTagsEnabled() {
        return enableAllTags;
    }

    public static void setEnableAllTags(boolean enable) {
        enableAllTags = enable;
    }
}
