// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.upstream.TransferListener: not served (only 2.x is).
package com.google.android.exoplayer.upstream;

/** Told of each transfer a data source makes. */
public interface TransferListener {
    void onTransferStart();

    void onBytesTransferred(int bytes);

    void onTransferEnd();
}
