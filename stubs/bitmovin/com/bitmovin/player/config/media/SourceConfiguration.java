// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.media;

import java.util.ArrayList;
import java.util.List;

public class SourceConfiguration {
    private final List<SourceItem> items = new ArrayList<>();

    public void addSourceItem(SourceItem item) {
        items.add(item);
    }

    /** The item the player plays, or null. */
    public SourceItem getFirstSourceItem() {
        return items.isEmpty() ? null : items.get(0);
    }
}
