// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config;

import com.bitmovin.player.config.advertising.AdvertisingConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;

/**
 * Holds the style, source and advertising configurations; style starts as a new StyleConfiguration
 * and has no getter here.
 */
public class PlayerConfiguration {
    private StyleConfiguration styleConfiguration = new StyleConfiguration();
    private SourceConfiguration sourceConfiguration;
    private AdvertisingConfiguration advertisingConfiguration;

    public void setStyleConfiguration(StyleConfiguration styleConfiguration) {
        this.styleConfiguration = styleConfiguration;
    }

    public void setSourceConfiguration(SourceConfiguration sourceConfiguration) {
        this.sourceConfiguration = sourceConfiguration;
    }

    public SourceConfiguration getSourceConfiguration() {
        return sourceConfiguration;
    }

    public void setAdvertisingConfiguration(AdvertisingConfiguration advertisingConfiguration) {
        this.advertisingConfiguration = advertisingConfiguration;
    }

    public AdvertisingConfiguration getAdvertisingConfiguration() {
        return advertisingConfiguration;
    }
}
