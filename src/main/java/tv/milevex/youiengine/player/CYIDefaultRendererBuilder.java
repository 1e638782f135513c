/*
 * Builds ExoPlayer renderers for a single URL: one extractor sample source feeds the video, audio
 * and EIA-608 caption renderers, and they are handed to the listener synchronously. The bitrate
 * and live queries return fixed values, so this builder does no bitrate selection.
 */
package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * A {@link CYIAbstractRendererBuilder} for streams that can be read using
 * {@link DefaultUriDataSource}.
 */
class CYIDefaultRendererBuilder extends CYIAbstractRendererBuilder {

    /**
     * Fills the inherited fields that requestRenderers reads.
     */
    CYIDefaultRendererBuilder(Context context, String userAgent, Handler mainHandler, CYIAbstractRendererBuilder.Listener listener, MediaCodecVideoTrackRenderer.EventListener videoTrackListener, TextRenderer textRenderer) {
        this.context = context;
        this.userAgent = userAgent;
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.videoTrackListener = videoTrackListener;
        this.textRenderer = textRenderer;
    }

    @Override
    public void requestRenderers(String url) {
        // The allocator hands out 64 KiB chunks, and the sample source buffers at most 16777216
        // bytes, that is 16 MiB.
        DefaultAllocator allocator = new DefaultAllocator(65536);

        boolean allowCrossProtocolRedirects = true;
        // No transfer listener is passed, and redirects across protocols, such as http to https,
        // are followed.
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, null, userAgent, allowCrossProtocolRedirects);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(url), dataSource, allocator, 16777216, new Extractor[0]);
        // Video is scaled to fit with zero allowed joining time; the renderer is kept in the
        // inherited field and also passed to the listener.
        videoRenderer = new CYIMediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, mainHandler, videoTrackListener, -1);
        MediaCodecAudioTrackRenderer audioRenderer;
        audioRenderer  = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        // Caption output is delivered on the main handler's looper.
        Eia608TrackRenderer textRenderer = new Eia608TrackRenderer(sampleSource, this.textRenderer, mainHandler.getLooper());
        listener.onRenderersAvailable(videoRenderer, audioRenderer, textRenderer);
    }

    @Override
    public void setMaxBitrate(long bitrate)
    {
    }

    @Override
    public boolean isLive() {
        return false;
    }

    /**
     * Returns -1 because no bitrate is known for a plain URI stream; getDefaultBitrate does the
     * same.
     */
    @Override
    public long getCurrentBitrate() {
        return -1;
    }

    @Override
    public long getDefaultBitrate() {
        return -1;
    }
}
