// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.SampleSource: not served (only 2.x is).
package com.google.android.exoplayer;

import java.io.IOException;

/** A source of media tracks, shared by the renderers that play them. */
public interface SampleSource {
    /** Reads what the source needs to know its tracks (may block); later calls return at once. */
    void prepare() throws IOException;

    int getTrackCount();

    MediaFormat getFormat(int track);

    /** The duration in microseconds, or -1 when unknown or live. */
    long getDurationUs();
}
