// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.CYIActivity; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import tv.milevex.youiengine.CYIActivity;

@Implements(CYIActivity.class)
public class ShadowCYIActivity extends ShadowActivity {
    @RealObject private CYIActivity self;

    /**
     * Robolectric otherwise fakes vsync by moving its clock on at each frame request, and the
     * activity's frame callback re-posts itself, so the main looper would never go idle. Paused,
     * frames come as on a device: when time passes (e.g. ShadowLooper.idleFor(Duration.ofMillis(17))).
     */
    public ShadowCYIActivity() {
        ShadowChoreographer.setPaused(true);
    }

    @Implementation protected boolean nativeOnCreate(String internalStoragePath, String externalStoragePath, int versionAPI, String versionName) { return Engine.call("nativeOnCreate", true, self, internalStoragePath, externalStoragePath, versionAPI, versionName); }
    @Implementation protected void nativeOnDestroy() { Engine.tell("nativeOnDestroy", self); }
    @Implementation protected void nativeOnPause() { Engine.tell("nativeOnPause", self); }
    @Implementation protected void nativeOnResume() { Engine.tell("nativeOnResume", self); }
    @Implementation protected void nativeUpdate(boolean fromFrame) { Engine.tell("nativeUpdate", self, fromFrame); }
    @Implementation protected void nativeOnStart() { Engine.tell("nativeOnStart", self); }
    @Implementation protected void nativeOnStop() { Engine.tell("nativeOnStop", self); }
    @Implementation protected void nativeOnLowMemory(int level) { Engine.tell("nativeOnLowMemory", self, level); }
    @Implementation protected byte[] nativeOnSaveInstanceState() { return Engine.call("nativeOnSaveInstanceState", null, self); }
    @Implementation protected void nativeOnOrientationChanged(boolean isPortrait) { Engine.tell("nativeOnOrientationChanged", self, isPortrait); }
    @Implementation protected boolean nativeSurfaceCreated(Surface surface, float xdpi, float ydpi) { return Engine.call("nativeSurfaceCreated", true, self, surface, xdpi, ydpi); }
    @Implementation protected void nativeSurfaceChanged(Surface surface, int width, int height, float xdpi, float ydpi) { Engine.tell("nativeSurfaceChanged", self, surface, width, height, xdpi, ydpi); }
    @Implementation protected void nativeSurfaceRedrawNeeded(Surface surface) { Engine.tell("nativeSurfaceRedrawNeeded", self, surface); }
    @Implementation protected void nativeSurfaceDestroyed() { Engine.tell("nativeSurfaceDestroyed", self); }
    @Implementation protected void nativeOnDreamStarted() { Engine.tell("nativeOnDreamStarted", self); }
    @Implementation protected void nativeOnDreamStopped() { Engine.tell("nativeOnDreamStopped", self); }
    @Implementation protected void nativeIncomingUrlReceived(String uriData) { Engine.tell("nativeIncomingUrlReceived", self, uriData); }
    @Implementation protected void nativeSetFirstLaunchUrl(String uriData) { Engine.tell("nativeSetFirstLaunchUrl", self, uriData); }
    @Implementation protected boolean nativeOnBackPressed() { return Engine.call("nativeOnBackPressed", false, self); }
    @Implementation protected void nativeOnWindowFocusChanged(boolean hasFocus) { Engine.tell("nativeOnWindowFocusChanged", self, hasFocus); }
}
