// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.StallEndedEvent;

public interface OnStallEndedListener extends EventListener {
    void onStallEnded(StallEndedEvent event);
}
