// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.chromecast.ChromecastSessionHandler; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.chromecast.ChromecastSessionHandler;

@Implements(ChromecastSessionHandler.class)
public class ShadowChromecastSessionHandler {
    @RealObject private ChromecastSessionHandler self;

    @Implementation protected void nativeSessionStarted(String sessionId) { Engine.tell("nativeSessionStarted", self, sessionId); }
    @Implementation protected void nativeSessionStartFailed(String strId, int error) { Engine.tell("nativeSessionStartFailed", self, strId, error); }
    @Implementation protected void nativeCastStateChanged(int castState) { Engine.tell("nativeCastStateChanged", self, castState); }
    @Implementation protected String nativeGetReceiverAppId() { return Engine.call("nativeGetReceiverAppId", null, self); }
    @Implementation protected void nativeIsPlayServicesAvailable(boolean bAvailable) { Engine.tell("nativeIsPlayServicesAvailable", self, bAvailable); }
}
