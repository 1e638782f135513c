// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.SubtitleParser: not served (only 2.x is).
package com.google.android.exoplayer.text;

/** Would read subtitle samples into cues; nothing is decoded here. */
public interface SubtitleParser {
}
