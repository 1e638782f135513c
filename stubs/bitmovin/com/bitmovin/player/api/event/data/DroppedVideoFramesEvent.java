// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.data;

public class DroppedVideoFramesEvent extends BitmovinPlayerEvent {
    private final int droppedFrames;

    public DroppedVideoFramesEvent(int droppedFrames) {
        this.droppedFrames = droppedFrames;
    }

    public int getDroppedFrames() {
        return droppedFrames;
    }
}
