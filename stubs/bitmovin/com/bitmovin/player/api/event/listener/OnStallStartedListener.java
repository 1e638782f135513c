// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.StallStartedEvent;

public interface OnStallStartedListener extends EventListener {
    void onStallStarted(StallStartedEvent event);
}
