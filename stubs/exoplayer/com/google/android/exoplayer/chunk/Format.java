// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.chunk.Format: not served (only 2.x is).
package com.google.android.exoplayer.chunk;

/** What a playlist says of one stream: id, MIME type, bitrate in bits per second, language. */
public class Format {
    public final String id;
    public final String mimeType;
    public final int bitrate;
    public final String language;

    public Format(String id, String mimeType, int bitrate, String language) {
        this.id = id;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.language = language;
    }
}
