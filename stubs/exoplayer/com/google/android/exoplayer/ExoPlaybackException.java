// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.ExoPlaybackException: not served (only 2.x is).
package com.google.android.exoplayer;

/** A failure while preparing or playing; its message is its cause's. */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
