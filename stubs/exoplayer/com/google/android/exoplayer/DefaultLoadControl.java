// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.DefaultLoadControl: not served (only 2.x is).
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

/** Shares an allocator's buffer budget among sample sources. */
public final class DefaultLoadControl {

    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
