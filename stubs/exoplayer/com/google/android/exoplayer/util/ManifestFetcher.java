// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.util.ManifestFetcher: not served (only 2.x is).
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/** Loads and parses a manifest off the calling thread and answers on a given looper. */
public final class ManifestFetcher<T> {

    /** Parses what a URL holds. */
    public interface Parser<T> {
        T parse(String connectionUrl, InputStream in) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String url;
    private final DataSource dataSource;
    private final Parser<T> parser;

    public ManifestFetcher(String url, DataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        Thread loader = new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try {
                    final T manifest;
                    try (InputStream in = dataSource.open(url)) {
                        manifest = parser.parse(url, in);
                    }
                    handler.post(() -> callback.onSingleManifest(manifest));
                } catch (IOException e) {
                    handler.post(() -> callback.onSingleManifestError(e));
                } catch (RuntimeException e) {
                    handler.post(() -> callback.onSingleManifestError(new IOException(e)));
                }
            }
        };
        loader.setDaemon(true);
        loader.start();
    }
}
