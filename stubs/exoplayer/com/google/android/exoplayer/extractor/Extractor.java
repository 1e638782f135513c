// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.extractor.Extractor: not served (only 2.x is).
package com.google.android.exoplayer.extractor;

/** Would read the tracks of a media container; the stand-in has none. */
public interface Extractor {
}
