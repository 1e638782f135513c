// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengineone.AppActivity; each call is recorded in Engine.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.youiengineone.AppActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowCYIActivity {
    @RealObject private AppActivity self;

    @Implementation protected void nativeLocationUpdated(Object context) { Engine.tell("nativeLocationUpdated", self, context); }
    @Implementation protected void nativeLocationFailed(String reason) { Engine.tell("nativeLocationFailed", self, reason); }
    @Implementation protected void nativePermissionDenied() { Engine.tell("nativePermissionDenied", self); }
}
