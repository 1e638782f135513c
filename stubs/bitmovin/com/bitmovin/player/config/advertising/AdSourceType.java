// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.advertising;

public enum AdSourceType {
    IMA
}
