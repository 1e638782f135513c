// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.CYITextureView; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import tv.milevex.youiengine.CYITextureView;

@Implements(CYITextureView.class)
public class ShadowCYITextureView extends ShadowTextureView {
    @RealObject private CYITextureView self;

    @Implementation protected void nativeOnTouchEvent(float x, float y, int pointerId, int action) { Engine.tell("nativeOnTouchEvent", self, x, y, pointerId, action); }
    @Implementation protected void nativeOnKeyEvent(int key, int unicodeChar, int action, boolean shift, boolean alt, boolean control, boolean meta) { Engine.tell("nativeOnKeyEvent", self, key, unicodeChar, action, shift, alt, control, meta); }
    @Implementation protected boolean nativeEventTargetIsPlatformView(float x, float y) { return Engine.call("nativeEventTargetIsPlatformView", false, self, x, y); }
}
