// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.data;

public class AdStartedEvent extends BitmovinPlayerEvent {
    private final double duration;
    private final int indexInQueue;

    /** duration in seconds; indexInQueue: the ad's place in its break. */
    public AdStartedEvent(double duration, int indexInQueue) {
        this.duration = duration;
        this.indexInQueue = indexInQueue;
    }

    public double getDuration() {
        return duration;
    }

    public int getIndexInQueue() {
        return indexInQueue;
    }
}
