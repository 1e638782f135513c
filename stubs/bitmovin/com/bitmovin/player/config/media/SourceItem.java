// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.media;

import com.bitmovin.player.config.drm.WidevineConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a source URL and its Widevine DRM configurations, in the order they were added.
 */
public class SourceItem {
    private final String url;
    private final List<WidevineConfiguration> drmConfigurations = new ArrayList<>();

    public SourceItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addDRMConfiguration(WidevineConfiguration drmConfiguration) {
        drmConfigurations.add(drmConfiguration);
    }

    public List<WidevineConfiguration> getDrmConfigurations() {
        return drmConfigurations;
    }
}
