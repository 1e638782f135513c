// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.SeekedEvent;

public interface OnSeekedListener extends EventListener {
    void onSeeked(SeekedEvent event);
}
