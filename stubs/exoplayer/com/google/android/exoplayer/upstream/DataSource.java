// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.upstream.DataSource: not served (only 2.x is).
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

/** Reads the data at a URL. */
public interface DataSource {
    /** Opens the URL; closing the stream ends the transfer. */
    InputStream open(String url) throws IOException;
}
