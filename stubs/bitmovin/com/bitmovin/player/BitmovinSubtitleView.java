// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/** A plain view: it draws no captions. */
public class BitmovinSubtitleView extends FrameLayout {

    public BitmovinSubtitleView(Context context) {
        super(context);
    }

    public void setStyle(CaptionStyleCompat style) {
    }

    public void setPlayer(BitmovinPlayer player) {
    }
}
