/*
 * Builds the ExoPlayer video, audio and text renderers for an HLS stream in two steps.
 * requestRenderers starts a one-shot playlist load on the main looper. onSingleManifest then
 * receives the parsed playlist, wires the chunk sources, sample sources and renderers, and hands
 * all three renderers to the listener; if the load fails, onSingleManifestError reports it
 * instead. All media chunk sources share one bandwidth meter, one load control and one timestamp
 * adjuster provider. isLive, setMaxBitrate and the bitrate getters depend on state created by the
 * manifest callback or later format events, so before then they return false, do nothing or return
 * -1.
 */
package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.text.SubtitleParser;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Creates Renderers using HLS
 */
class CYIHLSRendererBuilder extends CYIAbstractRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist>, HlsSampleSource.EventListener
{
    /**
     * Set by the first non-null downstream format, so defaultBitrate is captured once and later
     * format switches only update currentBitrate.
     */
    private boolean           bDefaultBitrateObtained = false;

    private String            url;
    private CYIHLSBandwidthMeter bandwidthMeter;
    private ManifestFetcher<HlsPlaylist> playlistFetcher;
    private HlsChunkSource    videoChunkSource;
    /**
     * Both bitrates stay -1 until onDownstreamFormatChanged sees a non-null format; after that
     * they hold Format.bitrate values.
     */
    private long              currentBitrate = -1;
    private long              defaultBitrate = -1;

    CYIHLSRendererBuilder(Context context, String userAgent, Handler mainHandler, Listener listener, MediaCodecVideoTrackRenderer.EventListener videoMediaListener, TextRenderer subtitleRenderer)
    {
        // These fields are assigned but not declared in this class, so they come from the
        // superclass; requestRenderers and onSingleManifest read them later.
        this.context = context;
        this.userAgent = userAgent;
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.videoTrackListener = videoMediaListener;
        this.textRenderer = subtitleRenderer;
    }

    /**
     * Requests the renderers for the specified url
     *
     * @param url The url to the desired renderers. May point to a master or regular hls playlist.
     */
    @Override
    public void requestRenderers(String url)
    {
        this.url = url;
        HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
        // The playlist is fetched without a bandwidth meter, so its own download does not feed the
        // bitrate estimate used for media chunks.
        playlistFetcher = new ManifestFetcher<>(url, new DefaultUriDataSource(context, null, userAgent, true), hlsPlaylistParser);
        // singleLoad fetches the playlist once, and the result arrives through onSingleManifest or
        // onSingleManifestError on the main looper.
        playlistFetcher.singleLoad(Looper.getMainLooper(), this);
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest)
    {
        boolean hasAlternateAudio = false;
        boolean hasAlternateSubtitles = false;

        // Only a master playlist can list alternate audio or subtitle renditions; a plain media
        // playlist leaves both flags false, so everything is read from the single muxed stream.
        if (manifest instanceof HlsMasterPlaylist)
        {
            HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
            hasAlternateAudio = !masterPlaylist.audios.isEmpty();
            hasAlternateSubtitles = !masterPlaylist.subtitles.isEmpty();
        }

        // One timestamp adjuster provider is shared by the video, audio and text chunk sources so
        // their samples are placed on a common timeline.
        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
        // The load control, with 65536-byte allocation units, is shared by every sample source
        // built below, and each of them adds 16777216 bytes as its buffer contribution.
        DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(65536));

        bandwidthMeter = new CYIHLSBandwidthMeter();
        DataSource videoDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent, true);
        videoChunkSource = new HlsChunkSource(true, videoDataSource, manifest, DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter, timestampAdjusterProvider);
        // The meter keeps the video chunk source, and a cap later passed to setMaxBitrate goes to
        // this meter.
        bandwidthMeter.setChunkSource(videoChunkSource);
        // Registering this object as the event listener, with source id 100, is what routes
        // onDownstreamFormatChanged calls to the bitrate tracking below.
        HlsSampleSource sampleSource = new HlsSampleSource(videoChunkSource, loadControl, 16777216, mainHandler, this, 100);

        videoRenderer = new CYIMediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, mainHandler, videoTrackListener, -1);

        MediaCodecAudioTrackRenderer audioRenderer = null;
        if (hasAlternateAudio)
        {
            // Build the audio chunk source from the same playlist.
            DataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent, true);
            HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioDataSource, manifest, DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter, timestampAdjusterProvider);
            HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl, 16777216);
            // With alternate audio, the renderer gets both the muxed sample source and the
            // separate audio source, so it can take the audio track from either.
            audioRenderer = new MediaCodecAudioTrackRenderer(new SampleSource[] {sampleSource, audioSampleSource}, MediaCodecSelector.DEFAULT, null, true, null, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        }
        else
        {
            audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true, null, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        }

        TrackRenderer textRenderer = null;
        if (hasAlternateSubtitles)
        {
            // Build the text chunk source from the same playlist.
            DataSource textDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            HlsChunkSource textChunkSource = new HlsChunkSource(false, textDataSource, manifest, DefaultHlsTrackSelector.newSubtitleInstance(), bandwidthMeter, timestampAdjusterProvider);
            HlsSampleSource textSampleSource = new HlsSampleSource(textChunkSource, loadControl, 16777216);
            textRenderer = new TextTrackRenderer(textSampleSource, this.textRenderer, mainHandler.getLooper(), new SubtitleParser[0]);
        }
        else
        {
            // Without alternate subtitles, captions are read as EIA-608 from the main muxed sample
            // source.
            textRenderer = new Eia608TrackRenderer(sampleSource, this.textRenderer, mainHandler.getLooper());
        }

        listener.onRenderersAvailable(videoRenderer, audioRenderer, textRenderer);
    }

    @Override
    public void onSingleManifestError(IOException e)
    {
        // Only the exception message is forwarded, so the listener never receives the IOException
        // itself.
        listener.onError(e.getMessage());
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs)
    {

    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs)
    {

    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded)
    {

    }

    @Override
    public void onLoadError(int sourceId, IOException e)
    {

    }

    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs)
    {

    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs)
    {
        if (format != null)
        {
            // If playback starts on an 800000 bps variant and later switches to 1500000,
            // defaultBitrate stays 800000 and currentBitrate becomes 1500000.
            currentBitrate = format.bitrate;

            if (!bDefaultBitrateObtained)
            {
                defaultBitrate = currentBitrate;
                bDefaultBitrateObtained = true;
            }

        }
    }

    @Override
    public boolean isLive()
    {
        // Before the manifest callback has built the video chunk source, the stream is reported as
        // not live.
        if (videoChunkSource != null)
            return videoChunkSource.isLive();

        return false;
    }

    @Override
    public long getCurrentBitrate()
    {
        return currentBitrate;
    }

    @Override
    public long getDefaultBitrate()
    {
        return defaultBitrate;
    }

    @Override
    public void setMaxBitrate(long maxBitrate)
    {
        // Calls made before the manifest loads are dropped rather than stored, because the meter
        // is only created in onSingleManifest.
        if (bandwidthMeter != null)
        {
            bandwidthMeter.setMaxBitrate(maxBitrate);
        }
    }
}
