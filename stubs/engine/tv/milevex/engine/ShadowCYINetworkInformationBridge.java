// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.network.CYINetworkInformationBridge; each call is recorded in Engine.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import tv.milevex.youiengine.network.CYINetworkInformationBridge;

@Implements(CYINetworkInformationBridge.class)
public class ShadowCYINetworkInformationBridge extends ShadowBroadcastReceiver {
    @RealObject private CYINetworkInformationBridge self;

    @Implementation protected void nativeNetworkStateEvent(int networkType) { Engine.tell("nativeNetworkStateEvent", self, networkType); }
}
