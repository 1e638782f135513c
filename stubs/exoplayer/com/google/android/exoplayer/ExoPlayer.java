// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.ExoPlayer: not served (only 2.x is).
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player that holds its state: prepare with the renderers (preparing, then ready once every renderer's sample
 * sources are prepared off the calling thread, or an error), play when ready, the position that seekTo sets, the
 * selected track of each renderer. Messages go to the renderer they name. Listeners hear of each change on the
 * looper of the thread that made the player.
 */
public final class ExoPlayer {
    /**
     * Only these three states are used here. ExoPlayer also has buffering and ended states, which
     * this class never reaches because it does no playback.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int TRACK_DISABLED = -1;
    public static final int TRACK_DEFAULT = 0;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Both buffer durations are ignored here, while ExoPlayer uses them to decide when enough
         * is buffered to start or resume playback.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer(rendererCount);
        }
    }

    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private TrackRenderer[] renderers;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs;
    private int generation;

    private ExoPlayer(int rendererCount) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        selectedTracks = new int[rendererCount];
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        if (renderers.length != selectedTracks.length) {
            throw new IllegalArgumentException("Expected " + selectedTracks.length + " renderers");
        }
        this.renderers = renderers.clone();
        final int prepareGeneration = ++generation;
        setState(STATE_PREPARING);
        final TrackRenderer[] toPrepare = this.renderers;
        Thread thread = new Thread("ExoPlayer:prepare") {
            @Override
            public void run() {
                try {
                    for (TrackRenderer renderer : toPrepare) {
                        renderer.prepare();
                    }
                    synchronized (ExoPlayer.this) {
                        if (generation == prepareGeneration) {
                            setState(STATE_READY);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    synchronized (ExoPlayer.this) {
                        if (generation == prepareGeneration) {
                            generation++;
                            setState(STATE_IDLE);
                            final ExoPlaybackException error = new ExoPlaybackException(e);
                            handler.post(() -> {
                                for (Listener listener : listeners) {
                                    listener.onPlayerError(error);
                                }
                            });
                        }
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            setState(state);
            handler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            });
        }
    }

    /**
     * Here the position changes only through seekTo, while ExoPlayer's position also advances as
     * it plays.
     */
    public synchronized void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
    }

    public synchronized long getCurrentPosition() {
        return positionMs;
    }

    /** Nothing is loaded ahead of the position, so the buffered position is the position once prepared. */
    public synchronized long getBufferedPosition() {
        return state == STATE_READY ? positionMs : UNKNOWN_TIME;
    }

    public synchronized long getDuration() {
        if (state != STATE_READY) {
            return UNKNOWN_TIME;
        }
        long durationUs = 0;
        for (TrackRenderer renderer : renderers) {
            if (renderer.getTrackCount() > 0) {
                if (renderer.getDurationUs() < 0) {
                    return UNKNOWN_TIME;
                }
                durationUs = Math.max(durationUs, renderer.getDurationUs());
            }
        }
        return durationUs / 1000;
    }

    public synchronized int getTrackCount(int rendererIndex) {
        return state == STATE_READY ? renderers[rendererIndex].getTrackCount() : 0;
    }

    public synchronized MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    /**
     * The choice is only recorded here, unlike ExoPlayer, which switches or disables the
     * renderer's track to match it.
     */
    public synchronized void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    public synchronized int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    /**
     * The message is handled at once on the calling thread here, while ExoPlayer delivers it later
     * on its playback thread.
     */
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public synchronized void stop() {
        generation++;
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public synchronized void release() {
        generation++;
        state = STATE_IDLE;
        renderers = null;
        Arrays.fill(selectedTracks, TRACK_DEFAULT);
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void setState(int newState) {
        state = newState;
        final boolean play = playWhenReady;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(play, newState);
            }
        });
    }
}
