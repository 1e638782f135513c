// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.MediaCodecTrackRenderer: not served (only 2.x is).
package com.google.android.exoplayer;

/** A renderer that would decode with MediaCodec. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static final class DecoderInitializationException extends Exception {
    }

    protected MediaCodecTrackRenderer(String mimePrefix, SampleSource... sources) {
        super(mimePrefix, sources);
    }
}
