// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.text.SubtitleLayout: not served (only 2.x is).
package com.google.android.exoplayer.text;

import android.content.Context;
import android.view.View;

import java.util.List;

/** The view captions show in; drawing them is a device's work, so each change only invalidates it. */
public final class SubtitleLayout extends View {

    public SubtitleLayout(Context context) {
        super(context);
    }

    public void setCues(List<Cue> cues) {
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        invalidate();
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        invalidate();
    }
}
