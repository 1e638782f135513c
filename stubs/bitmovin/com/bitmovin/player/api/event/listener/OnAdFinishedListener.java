// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdFinishedEvent;

public interface OnAdFinishedListener extends EventListener {
    void onAdFinished(AdFinishedEvent event);
}
