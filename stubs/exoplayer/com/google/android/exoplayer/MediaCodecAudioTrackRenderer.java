// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.MediaCodecAudioTrackRenderer: not served (only 2.x is).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

/** Plays the audio tracks of its sample sources; holds the volume it is sent. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    private volatile float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        super("audio/", source);
    }

    /**
     * Every argument but the sample sources is ignored here, while ExoPlayer uses them to decode,
     * to report events and to pick the audio stream type.
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, Object eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super("audio/", source);
    }

    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, Object eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super("audio/", sources);
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }
}
