// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdSkippedEvent;

public interface OnAdSkippedListener extends EventListener {
    void onAdSkipped(AdSkippedEvent event);
}
