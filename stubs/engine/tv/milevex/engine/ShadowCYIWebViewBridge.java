// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.platform.CYIWebViewBridge; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.youiengine.platform.CYIWebViewBridge;

@Implements(CYIWebViewBridge.class)
public class ShadowCYIWebViewBridge {
    @RealObject private CYIWebViewBridge self;

    @Implementation protected void nativeSetLastRequestUrl(String url) { Engine.tell("nativeSetLastRequestUrl", self, url); }
    @Implementation protected void nativeSetup() { Engine.tell("nativeSetup", self); }
    @Implementation protected boolean nativeIsWebViewVisible() { return Engine.call("nativeIsWebViewVisible", false, self); }
    @Implementation protected void nativeAuthenticationRequired(String host, String realm) { Engine.tell("nativeAuthenticationRequired", self, host, realm); }
    @Implementation protected void nativePostWebViewMessageEvent(int webViewEvent) { Engine.tell("nativePostWebViewMessageEvent", self, webViewEvent); }
}
