// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.SeekEvent;

public interface OnSeekListener extends EventListener {
    void onSeek(SeekEvent event);
}
