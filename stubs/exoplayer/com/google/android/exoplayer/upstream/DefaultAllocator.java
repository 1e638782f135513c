// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.upstream.DefaultAllocator: not served (only 2.x is).
package com.google.android.exoplayer.upstream;

/** Would hand out media buffers of one size; nothing is loaded into memory here. */
public final class DefaultAllocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
