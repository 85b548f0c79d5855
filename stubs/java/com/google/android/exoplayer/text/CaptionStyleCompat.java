// Stand-in for ExoPlayer r1 (not served by any registry reached here): only the members that the
// app calls. It decodes and draws nothing; see README.
package com.google.android.exoplayer.text;

import android.view.accessibility.CaptioningManager;

/** The colours of captions. */
public final class CaptionStyleCompat {
    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(0xFFFFFFFF, 0xFF000000);

    public final int foregroundColor;
    public final int backgroundColor;

    private CaptionStyleCompat(int foregroundColor, int backgroundColor) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Keeps only the two colours; ExoPlayer's also copies window, edge and typeface settings.
     */
    public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
        return new CaptionStyleCompat(style.foregroundColor, style.backgroundColor);
    }
}
