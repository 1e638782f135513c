// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.CaptionStyleCompat: not served (only 2.x is).
package com.google.android.exoplayer.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

/** The colors, edge and typeface of captions; SubtitleLayout draws no captions, so it keeps none of them. */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;
    public static final CaptionStyleCompat DEFAULT =
            new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, EDGE_TYPE_NONE, Color.WHITE, null);

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor,
            Typeface typeface) {
    }

    public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
        return new CaptionStyleCompat(style.foregroundColor, style.backgroundColor, style.windowColor, style.edgeType,
                style.edgeColor, style.getTypeface());
    }
}
