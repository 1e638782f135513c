// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengineone.AppBootActivity; each call is recorded in Engine.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import tv.milevex.youiengineone.AppBootActivity;

@Implements(AppBootActivity.class)
public class ShadowAppBootActivity extends ShadowActivity {
    @RealObject private AppBootActivity self;

    @Implementation protected void enqueueDeepLink(String url) { Engine.tell("enqueueDeepLink", self, url); }
    @Implementation protected void setupNativeCrashesListener(String path) { Engine.tell("setupNativeCrashesListener", self, path); }
}
