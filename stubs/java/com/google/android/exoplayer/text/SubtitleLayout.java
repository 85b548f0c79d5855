// Stand-in for ExoPlayer r1 (not served by any registry reached here): only the members that the
// app calls. It decodes and draws nothing; see README.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/** Shows the current captions as plain text. */
public class SubtitleLayout extends TextView {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Joins cue texts with newlines, ignoring the placement that ExoPlayer's SubtitleLayout
     * paints.
     */
    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
        }
        setText(text);
    }

    public void setStyle(CaptionStyleCompat style) {
        setTextColor(style.foregroundColor);
        setBackgroundColor(style.backgroundColor);
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        // Uses the display height; ExoPlayer's scales by the view's own height.
        int height = getResources().getDisplayMetrics().heightPixels;
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fractionOfHeight * height));
    }
}
