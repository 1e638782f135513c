// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.quality.VideoQuality;

/**
 * Carries no old quality, unlike Bitmovin's event.
 */
public class VideoPlaybackQualityChangedEvent extends BitmovinPlayerEvent {
    private final VideoQuality newVideoQuality;

    public VideoPlaybackQualityChangedEvent(VideoQuality newVideoQuality) {
        this.newVideoQuality = newVideoQuality;
    }

    public VideoQuality getNewVideoQuality() {
        return newVideoQuality;
    }
}
