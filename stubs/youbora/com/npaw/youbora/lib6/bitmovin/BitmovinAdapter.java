// Stand-in for the Youbora analytics library's com.npaw.youbora.lib6.bitmovin.BitmovinAdapter: not served.
package com.npaw.youbora.lib6.bitmovin;

import com.bitmovin.player.BitmovinPlayer;

/** Ties a plugin to the player it reports on; it keeps the player and reports nothing. */
public class BitmovinAdapter {
    private final BitmovinPlayer player;

    public BitmovinAdapter(BitmovinPlayer player) {
        this.player = player;
    }

    public BitmovinPlayer getPlayer() {
        return player;
    }
}
