// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.HlsPlaylist: not served (only 2.x is).
package com.google.android.exoplayer.hls;

/** A parsed HLS playlist: {@link HlsMasterPlaylist} or {@link HlsMediaPlaylist}. */
public abstract class HlsPlaylist {
    /** The URL the playlist was read from; relative URLs in it resolve against this. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
