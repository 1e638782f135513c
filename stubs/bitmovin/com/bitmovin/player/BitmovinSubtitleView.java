// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/** A plain view (it draws no captions) that holds its style and player. */
public class BitmovinSubtitleView extends FrameLayout {
    private CaptionStyleCompat style;
    private BitmovinPlayer player;

    public BitmovinSubtitleView(Context context) {
        super(context);
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
    }

    public void setPlayer(BitmovinPlayer player) {
        this.player = player;
    }
}
