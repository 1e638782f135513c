// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.HlsChunkSource: not served (only 2.x is).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the streams its selector picks from a playlist. It starts with the first one listed or, once the bandwidth
 * meter has an estimate, the highest bitrate within 80% of it (else the lowest). Preparing reads the starting
 * stream's media playlist, which tells whether the stream is live and its duration.
 */
public final class HlsChunkSource {
    private static final float BANDWIDTH_FRACTION = 0.8f;

    private final DataSource dataSource;
    private final HlsPlaylist playlist;
    private final DefaultHlsTrackSelector selector;
    private final BandwidthMeter bandwidthMeter;
    private final List<Variant> variants;
    private volatile HlsMediaPlaylist mediaPlaylist;
    private volatile Variant startVariant;

    /**
     * isMaster and the timestamp adjuster provider are ignored here, while ExoPlayer uses the
     * adjuster to line up segment timestamps.
     */
    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector,
            BandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider) {
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.selector = trackSelector;
        this.bandwidthMeter = bandwidthMeter;
        this.variants = trackSelector.select(playlist);
    }

    public int getTrackCount() {
        return variants.size();
    }

    public Variant getFixedTrackVariant(int index) {
        return variants.get(index);
    }

    public boolean isLive() {
        HlsMediaPlaylist media = mediaPlaylist;
        return media != null && media.live;
    }

    synchronized void prepare() throws IOException {
        if (startVariant != null || variants.isEmpty()) {
            return;
        }
        // The starting stream is chosen once and never switched here, unlike ExoPlayer, which
        // keeps adapting to the measured bandwidth during playback.
        Variant start = selectVariant();
        if (playlist instanceof HlsMediaPlaylist) {
            mediaPlaylist = (HlsMediaPlaylist) playlist;
        } else if (start.url != null) {
            HlsPlaylist loaded;
            try (InputStream in = dataSource.open(start.url)) {
                loaded = new HlsPlaylistParser().parse(start.url, in);
            }
            if (!(loaded instanceof HlsMediaPlaylist)) {
                throw new IOException("Not a media playlist: " + start.url);
            }
            mediaPlaylist = (HlsMediaPlaylist) loaded;
        }
        startVariant = start;
    }

    Variant getStartVariant() {
        return startVariant;
    }

    long getDurationUs() {
        HlsMediaPlaylist media = mediaPlaylist;
        return media == null || media.live ? -1 : media.durationUs;
    }

    /** The tracks the streams offer: video and, unless the playlist has AUDIO renditions, muxed audio; or one per rendition. */
    List<MediaFormat> getTrackFormats() {
        List<MediaFormat> formats = new ArrayList<>();
        if (selector.type == DefaultHlsTrackSelector.DEFAULT) {
            // These MIME types are fixed here, while ExoPlayer takes each track's format from the
            // loaded media.
            formats.add(new MediaFormat("video/avc", null));
            if (!(playlist instanceof HlsMasterPlaylist) || ((HlsMasterPlaylist) playlist).audios.isEmpty()) {
                formats.add(new MediaFormat("audio/mp4a-latm", null));
            }
        } else {
            String mimeType = selector.type == DefaultHlsTrackSelector.AUDIO ? "audio/mp4a-latm" : "text/vtt";
            for (Variant rendition : variants) {
                formats.add(new MediaFormat(mimeType, rendition.format.language));
            }
        }
        return formats;
    }

    private Variant selectVariant() {
        long estimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE : bandwidthMeter.getBitrateEstimate();
        if (estimate == BandwidthMeter.NO_ESTIMATE || selector.type != DefaultHlsTrackSelector.DEFAULT) {
            return variants.get(0);
        }
        Variant best = null;
        Variant lowest = null;
        for (Variant variant : variants) {
            int bitrate = variant.format.bitrate;
            if (bitrate <= estimate * BANDWIDTH_FRACTION && (best == null || bitrate > best.format.bitrate)) {
                best = variant;
            }
            if (lowest == null || bitrate < lowest.format.bitrate) {
                lowest = variant;
            }
        }
        return best != null ? best : lowest;
    }
}
