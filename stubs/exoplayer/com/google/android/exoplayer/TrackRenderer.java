// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.TrackRenderer: not served (only 2.x is).
package com.google.android.exoplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the tracks of its sample sources whose MIME type starts with its prefix. Decoding and drawing are a
 * device's work: a renderer here knows its tracks and holds the messages it is sent.
 */
public abstract class TrackRenderer {
    private final String mimePrefix;
    private final SampleSource[] sources;
    private volatile List<MediaFormat> formats = Collections.emptyList();
    private volatile long durationUs = -1;

    protected TrackRenderer(String mimePrefix, SampleSource... sources) {
        this.mimePrefix = mimePrefix;
        this.sources = sources;
    }

    void prepare() throws IOException {
        List<MediaFormat> tracks = new ArrayList<>();
        long duration = 0;
        for (SampleSource source : sources) {
            source.prepare();
            int count = tracks.size();
            for (int i = 0; i < source.getTrackCount(); i++) {
                MediaFormat format = source.getFormat(i);
                if (format.mimeType.startsWith(mimePrefix)) {
                    tracks.add(format);
                }
            }
            if (tracks.size() > count) {
                long sourceUs = source.getDurationUs();
                duration = duration < 0 || sourceUs < 0 ? -1 : Math.max(duration, sourceUs);
            }
        }
        durationUs = duration;
        formats = Collections.unmodifiableList(tracks);
    }

    int getTrackCount() {
        return formats.size();
    }

    MediaFormat getFormat(int track) {
        return formats.get(track);
    }

    long getDurationUs() {
        return durationUs;
    }

    protected void handleMessage(int messageType, Object message) {
    }
}
