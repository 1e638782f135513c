// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config;

/** Whether the player draws its own controls; this stand-in draws nothing either way. */
public class StyleConfiguration {
    public void setUiEnabled(boolean uiEnabled) {
    }
}
