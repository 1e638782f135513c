// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.bitmovin.player.config.PlayerConfiguration;

/** A plain view (it draws no video) that makes the player for a configuration. */
public class BitmovinPlayerView extends FrameLayout {
    private final BitmovinPlayer player;

    public BitmovinPlayerView(Context context, PlayerConfiguration configuration) {
        super(context);
        player = new BitmovinPlayer(configuration);
    }

    public BitmovinPlayer getPlayer() {
        return player;
    }
}
