// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.DroppedVideoFramesEvent;

public interface OnDroppedVideoFramesListener extends EventListener {
    void onDroppedVideoFrames(DroppedVideoFramesEvent event);
}
