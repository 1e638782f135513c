// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.upstream.DefaultUriDataSource: not served (only 2.x is).
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Reads http(s) URLs (with the user agent, following up to 20 redirects, across http and https only when allowed)
 * and file URLs, and tells its listener of each transfer.
 */
public final class DefaultUriDataSource implements DataSource {
    private static final int MAX_REDIRECTS = 20;
    private static final int TIMEOUT_MS = 8000;

    private final TransferListener listener;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this(context, listener, userAgent, false);
    }

    /**
     * The context is not kept, and only file and http(s) URLs open; ExoPlayer 1.x uses the context
     * to read asset and content URIs too, which this stub rejects as an unsupported scheme.
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent, boolean allowCrossProtocolRedirects) {
        this.listener = listener;
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public InputStream open(String url) throws IOException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL: " + url, e);
        }
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
        InputStream in;
        if (scheme.equals("file")) {
            in = new FileInputStream(uri.getScheme() == null ? url : uri.getPath());
        } else if (scheme.equals("http") || scheme.equals("https")) {
            in = openHttp(new URL(url));
        } else {
            throw new IOException("Unsupported URL scheme: " + url);
        }
        if (listener != null) {
            listener.onTransferStart();
        }
        return new FilterInputStream(in) {
            private boolean ended;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0 && listener != null) {
                    listener.onBytesTransferred(1);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0 && listener != null) {
                    listener.onBytesTransferred(n);
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                super.close();
                if (!ended && listener != null) {
                    ended = true;
                    listener.onTransferEnd();
                }
            }
        };
    }

    private InputStream openHttp(URL url) throws IOException {
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            // Any code from 300 to 308 that has a Location header counts as a redirect here, 304
            // to 306 included; ExoPlayer 1.x treats only 300 to 303, 307 and 308 as redirects.
            if (code >= 300 && code <= 308 && connection.getHeaderField("Location") != null) {
                URL next = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
                String protocol = next.getProtocol();
                if (!protocol.equals("http") && !protocol.equals("https")) {
                    throw new IOException("Unsupported protocol redirect: " + next);
                }
                if (!allowCrossProtocolRedirects && !protocol.equals(url.getProtocol())) {
                    throw new IOException("Disallowed cross-protocol redirect: " + url + " to " + next);
                }
                url = next;
                continue;
            }
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("Response code " + code + " for " + url);
            }
            return connection.getInputStream();
        }
        throw new IOException("Too many redirects: " + url);
    }
}
