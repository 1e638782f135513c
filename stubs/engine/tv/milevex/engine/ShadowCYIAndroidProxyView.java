// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.platform.CYIAndroidProxyView; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import tv.milevex.youiengine.platform.CYIAndroidProxyView;

@Implements(CYIAndroidProxyView.class)
public class ShadowCYIAndroidProxyView extends ShadowViewGroup {
    @RealObject private CYIAndroidProxyView self;

    @Implementation protected void nativeTextureUpdated(long nativePointer) { Engine.tell("nativeTextureUpdated", self, nativePointer); }
    @Implementation protected void nativeOnTouchOccurred() { Engine.tell("nativeOnTouchOccurred", self); }
    @Implementation protected int nativeGetTextureHandle(long nativePointer) { return Engine.call("nativeGetTextureHandle", 0, self, nativePointer); }
}
