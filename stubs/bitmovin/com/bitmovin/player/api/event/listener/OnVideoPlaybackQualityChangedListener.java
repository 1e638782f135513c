// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent;

public interface OnVideoPlaybackQualityChangedListener extends EventListener {
    void onVideoPlaybackQualityChanged(VideoPlaybackQualityChangedEvent event);
}
