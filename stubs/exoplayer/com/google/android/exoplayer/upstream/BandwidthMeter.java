// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.upstream.BandwidthMeter: not served (only 2.x is).
package com.google.android.exoplayer.upstream;

/** Estimates the bandwidth, in bits per second, from the transfers it is told of. */
public interface BandwidthMeter extends TransferListener {
    long NO_ESTIMATE = -1;

    long getBitrateEstimate();
}
