// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.SubtitleLayout: not served (only 2.x is).
package com.google.android.exoplayer.text;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

/** The view captions show in; drawing is a device's work, so it holds the cues, the style and the text size. */
public final class SubtitleLayout extends View {
    private List<Cue> cues = Collections.emptyList();
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float fractionalTextSize;

    public SubtitleLayout(Context context) {
        super(context);
    }

    public void setCues(List<Cue> cues) {
        this.cues = cues;
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        this.fractionalTextSize = fractionOfHeight;
        invalidate();
    }
}
