// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.upstream.DefaultBandwidthMeter: not served (only 2.x is).
package com.google.android.exoplayer.upstream;

/**
 * Estimates the bitrate as all bytes transferred over all time with a transfer open (overlapping transfers count
 * once); no estimate before a transfer has ended.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {
    private int openTransfers;
    private long startNs;
    private long elapsedNs;
    private long bytes;
    private long estimate = NO_ESTIMATE;

    @Override
    public synchronized long getBitrateEstimate() {
        return estimate;
    }

    @Override
    public synchronized void onTransferStart() {
        if (openTransfers++ == 0) {
            startNs = System.nanoTime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        this.bytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        if (openTransfers > 0 && --openTransfers == 0) {
            elapsedNs += Math.max(1, System.nanoTime() - startNs);
            estimate = (long) (bytes * 8e9 / elapsedNs);
        }
    }
}
