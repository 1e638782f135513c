// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.TextRenderer: not served (only 2.x is).
package com.google.android.exoplayer.text;

import java.util.List;

/** Receives the cues to show. */
public interface TextRenderer {
    void onCues(List<Cue> cues);
}
