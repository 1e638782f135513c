// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent;

public interface OnAdBreakFinishedListener extends EventListener {
    void onAdBreakFinished(AdBreakFinishedEvent event);
}
