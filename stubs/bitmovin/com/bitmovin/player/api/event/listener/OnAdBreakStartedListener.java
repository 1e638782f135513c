// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdBreakStartedEvent;

public interface OnAdBreakStartedListener extends EventListener {
    void onAdBreakStarted(AdBreakStartedEvent event);
}
