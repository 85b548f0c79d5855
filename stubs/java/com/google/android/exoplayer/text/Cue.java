// Stand-in for ExoPlayer r1 (not served by any registry reached here): only the members that the
// app calls. It decodes and draws nothing; see README.
package com.google.android.exoplayer.text;

/** One caption. */
public class Cue {
    public final CharSequence text;

    /**
     * Text only; ExoPlayer's Cue also carries position and alignment.
     */
    public Cue(CharSequence text) {
        this.text = text;
    }
}
