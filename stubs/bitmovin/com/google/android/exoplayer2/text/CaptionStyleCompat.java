// Stand-in for com.google.android.exoplayer2.text.CaptionStyleCompat, carried by the Bitmovin player: not served
// (exoplayer-ui has it only under .ui).
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

/** How captions would be drawn: colours (ARGB), edge type and typeface (null: the default); the subtitle view that
 * takes it draws no captions, so it keeps none of them. */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_OUTLINE = 1;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor,
                              Typeface typeface) {
    }
}
