// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.HlsMediaPlaylist: not served (only 2.x is).
package com.google.android.exoplayer.hls;

/** A media playlist: live when it has no EXT-X-ENDLIST; its duration is the sum of its EXTINF durations. */
public final class HlsMediaPlaylist extends HlsPlaylist {
    public final boolean live;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, boolean live, long durationUs) {
        super(baseUri);
        this.live = live;
        this.durationUs = durationUs;
    }
}
