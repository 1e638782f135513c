// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.MediaFormat: not served (only 2.x is).
package com.google.android.exoplayer;

/** The format of one track a sample source offers. */
public final class MediaFormat {
    public final String mimeType;
    public final String language;

    public MediaFormat(String mimeType, String language) {
        this.mimeType = mimeType;
        this.language = language;
    }
}
