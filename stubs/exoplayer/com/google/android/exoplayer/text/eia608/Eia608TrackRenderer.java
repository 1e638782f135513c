// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.eia608.Eia608TrackRenderer: not served (only 2.x is).
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

/** Plays the EIA-608 caption tracks of a sample source; cues would go to its text renderer. */
public final class Eia608TrackRenderer extends TrackRenderer {
    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper looper) {
        super("application/eia-608", source);
    }
}
