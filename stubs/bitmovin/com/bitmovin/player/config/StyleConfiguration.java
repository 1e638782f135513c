// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config;

/** Whether the player draws its own controls; this stand-in draws nothing either way. */
public class StyleConfiguration {
    private boolean uiEnabled = true;

    public void setUiEnabled(boolean uiEnabled) {
        this.uiEnabled = uiEnabled;
    }
}
