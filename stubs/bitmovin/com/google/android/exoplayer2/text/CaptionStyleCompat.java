// Stand-in for com.google.android.exoplayer2.text.CaptionStyleCompat, carried by the Bitmovin player: not served
// (exoplayer-ui has it only under .ui).
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

/** How captions are drawn: colours (ARGB), edge type and typeface (null: the default). */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_OUTLINE = 1;

    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor,
                              Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }
}
