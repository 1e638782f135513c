// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.advertising;

/** An ad tag (a VAST URL) and the ad service that reads it; the service is not rebuilt. */
public class AdSource {
    private final String tag;

    public AdSource(AdSourceType type, String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
