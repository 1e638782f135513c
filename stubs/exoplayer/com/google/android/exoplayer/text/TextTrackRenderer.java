// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.TextTrackRenderer: not served (only 2.x is).
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/** Plays the text (subtitle) tracks of a sample source; cues would go to its text renderer. */
public final class TextTrackRenderer extends TrackRenderer {
    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper, SubtitleParser... subtitleParsers) {
        super("text/", source);
    }
}
