// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider: not served (only 2.x is).
package com.google.android.exoplayer.hls;

/** Would align the timestamps of the chunk sources that share it; nothing is decoded here, so it holds nothing. */
public final class PtsTimestampAdjusterProvider {
}
