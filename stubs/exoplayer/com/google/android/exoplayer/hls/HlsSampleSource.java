// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.HlsSampleSource: not served (only 2.x is).
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** The tracks of an HLS chunk source. Once prepared it reports the format it starts with to its listener. */
public final class HlsSampleSource implements SampleSource {
    public static final int TRIGGER_INITIAL = 1;

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs,
                long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    private final HlsChunkSource chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int sourceId;
    private volatile List<MediaFormat> formats = Collections.emptyList();
    private boolean prepared;

    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution) {
        this(chunkSource, loadControl, bufferSizeContribution, null, null, 0);
    }

    /**
     * The load control and buffer size contribution are ignored here; in ExoPlayer 1.x the sample
     * source registers with the load control so that sources share the buffer.
     */
    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.sourceId = eventSourceId;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (prepared) {
            return;
        }
        chunkSource.prepare();
        formats = chunkSource.getTrackFormats();
        prepared = true;
        // The format event is posted once, at prepare, with media time 0; ExoPlayer 1.x reports it
        // while reading, when samples of a new format reach the renderer.
        final Variant start = chunkSource.getStartVariant();
        if (start != null && eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onDownstreamFormatChanged(sourceId, start.format, TRIGGER_INITIAL, 0));
        }
    }

    @Override
    public int getTrackCount() {
        return formats.size();
    }

    @Override
    public MediaFormat getFormat(int track) {
        return formats.get(track);
    }

    @Override
    public long getDurationUs() {
        return chunkSource.getDurationUs();
    }
}
