// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.Cue: not served (only 2.x is).
package com.google.android.exoplayer.text;

/** A caption to show. */
public class Cue {
}
