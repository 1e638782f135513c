// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.advertising;

import java.util.Arrays;
import java.util.List;

/** An ad break: where it plays ("pre" before the content) and its sources. */
public class AdItem {
    private final String position;
    private final List<AdSource> sources;

    public AdItem(String position, AdSource... sources) {
        this.position = position;
        this.sources = Arrays.asList(sources);
    }

    public String getPosition() {
        return position;
    }

    public List<AdSource> getSources() {
        return sources;
    }
}
