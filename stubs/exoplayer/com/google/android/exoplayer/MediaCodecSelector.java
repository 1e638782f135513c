// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.MediaCodecSelector: not served (only 2.x is).
package com.google.android.exoplayer;

/** Chooses decoders; decoding is a device's work, so the stand-in has nothing to choose. */
public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
