/*
 * Reports bandwidth estimates from a wrapped DefaultBandwidthMeter, forwarding each transfer event
 * to it and capping each estimate at a limit. setMaxBitrate derives that limit from the requested
 * bitrate, floored at the lowest variant bitrate of the chunk source, then divided by 0.8 and
 * raised by one. setChunkSource must run first for that floor to apply; otherwise the requested
 * value is used alone.
 */
package tv.milevex.youiengine.player;

import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * Wraps DefaultBandwidthMeter and caps its estimate at mMaxBitrate.
 */
public final class CYIHLSBandwidthMeter implements BandwidthMeter {

    private static final float BANDWIDTH_FRACTION = 0.8f;

    private DefaultBandwidthMeter mDefaultBandwidthMeter;
    private long mMaxBitrate;

    private HlsChunkSource mChunkSource;

    public CYIHLSBandwidthMeter() {
        // Long.MAX_VALUE leaves estimates uncapped until setMaxBitrate runs.
        mMaxBitrate = Long.MAX_VALUE;
        mDefaultBandwidthMeter = new DefaultBandwidthMeter();
    }

    public synchronized long getBitrateEstimate() {
        return Math.min(mDefaultBandwidthMeter.getBitrateEstimate(), mMaxBitrate);
    }

    public synchronized void onTransferStart() {
        mDefaultBandwidthMeter.onTransferStart();
    }

    public synchronized void onBytesTransferred(int bytes) {
        mDefaultBandwidthMeter.onBytesTransferred(bytes);
    }

    public synchronized void onTransferEnd() {
        mDefaultBandwidthMeter.onTransferEnd();
    }

    public void setChunkSource(HlsChunkSource chunkSource) {
        mChunkSource = chunkSource;
    }

    public synchronized void setMaxBitrate(long value) {
        long minVariantBitrate = Long.MAX_VALUE;

        if (mChunkSource != null) {
            int trackCount = mChunkSource.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                // Variants the chunk source returns as null are skipped and do not affect the
                // floor.
                Variant variant = mChunkSource.getFixedTrackVariant(i);
                if (variant != null) {
                    long bitrate = variant.format.bitrate;
                    if (bitrate < minVariantBitrate) {
                        minVariantBitrate = bitrate;
                    }
                }
            }
        }

        // The cap never goes below the lowest variant bitrate, when one is known. For example, a
        // value of 1,000,000 with a lowest variant of 400,000 gives 1,000,000 / 0.8 = 1,250,000,
        // then 1,250,001.
        mMaxBitrate = minVariantBitrate == Long.MAX_VALUE ? value : Math.max(minVariantBitrate, value);
        // The compound division goes through float and narrows back to long, so Long.MAX_VALUE
        // stays Long.MAX_VALUE instead of overflowing.
        mMaxBitrate /= BANDWIDTH_FRACTION;

        // Adding one to Long.MAX_VALUE would wrap negative, so an uncapped value is left as is.
        if (mMaxBitrate < Long.MAX_VALUE) {
            mMaxBitrate += 1;
        }
    }
}
