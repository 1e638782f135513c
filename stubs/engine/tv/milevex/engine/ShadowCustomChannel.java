// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.chromecast.CustomChannel; each call is recorded in Engine.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.chromecast.CustomChannel;

@Implements(CustomChannel.class)
public class ShadowCustomChannel {
    @RealObject private CustomChannel self;

    @Implementation protected void nativeCustomMessageReceived(long channelPointer, String namespace, String message) { Engine.tell("nativeCustomMessageReceived", self, channelPointer, namespace, message); }
}
