// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.Variant: not served (only 2.x is).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;

/** A stream named by a master playlist (an EXT-X-STREAM-INF variant or an EXT-X-MEDIA rendition). */
public class Variant {
    public final String url;
    public final Format format;

    public Variant(String url, Format format) {
        this.url = url;
        this.format = format;
    }
}
