package tv.milevex.youiengine.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

/**
 * Builds the video, audio and text renderers for a URL and hands them to its listener.
 */
abstract class CYIAbstractRendererBuilder {

    interface Listener {
        void onRenderersAvailable(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, TrackRenderer textRenderer);

        void onError(String message);
    }

    protected Context context;
    protected String userAgent;
    protected Handler mainHandler;
    protected Listener listener;
    protected MediaCodecVideoTrackRenderer.EventListener videoTrackListener;
    protected TextRenderer textRenderer;
    protected CYIMediaCodecVideoTrackRenderer videoRenderer;

    public abstract void requestRenderers(String url);

    public abstract void setMaxBitrate(long bitrate);

    public abstract boolean isLive();

    /** @return the bitrate being played, in bits per second, or -1 when unknown */
    public abstract long getCurrentBitrate();

    /** @return the bitrate playback started with, in bits per second, or -1 when unknown */
    public abstract long getDefaultBitrate();

    public CYIMediaCodecVideoTrackRenderer getVideoRenderer() {
        return videoRenderer;
    }
}
