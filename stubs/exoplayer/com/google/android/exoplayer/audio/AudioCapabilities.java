// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.audio.AudioCapabilities: not served (only 2.x is).
package com.google.android.exoplayer.audio;

import android.content.Context;

/** What audio a device can pass through; decoding is a device's work, so it holds nothing. */
public final class AudioCapabilities {
    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
