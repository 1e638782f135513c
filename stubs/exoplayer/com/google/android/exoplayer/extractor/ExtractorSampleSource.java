// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.extractor.ExtractorSampleSource: not served (only 2.x is).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;
import java.io.InputStream;

/**
 * A progressive stream. Preparing opens it through the data source and reads its first bytes, so an unreadable
 * URL fails; its tracks are inside the container, which only an extractor reads, so it offers none.
 */
public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;
    private boolean prepared;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator, int requestedBufferSize,
            Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (prepared) {
            return;
        }
        try (InputStream in = dataSource.open(uri.toString())) {
            if (in.read(new byte[4096]) < 0) {
                throw new IOException("Empty stream: " + uri);
            }
        }
        prepared = true;
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public MediaFormat getFormat(int track) {
        throw new IndexOutOfBoundsException("No tracks");
    }

    @Override
    public long getDurationUs() {
        return -1;
    }
}
