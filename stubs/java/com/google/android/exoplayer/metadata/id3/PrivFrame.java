// Stand-in for ExoPlayer r1 (not served by any registry reached here): only the members that the
// app calls. It decodes and draws nothing; see README.
package com.google.android.exoplayer.metadata.id3;

/**
 * Lacks ExoPlayer's privateData byte array.
 */
public class PrivFrame extends Id3Frame {
    public String owner;
}
