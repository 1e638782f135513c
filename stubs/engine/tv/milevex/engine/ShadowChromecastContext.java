// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.chromecast.ChromecastContext; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.chromecast.ChromecastContext;

@Implements(ChromecastContext.class)
public class ShadowChromecastContext {
    @RealObject private ChromecastContext self;

    /** Unset: no custom channels (an empty array). */
    @Implementation protected String[] nativeGetCustomChannelNamespaces(long pointer) { return Engine.call("nativeGetCustomChannelNamespaces", new String[0], self, pointer); }
    @Implementation protected void nativeConnectionToDeviceFailed(long pointer) { Engine.tell("nativeConnectionToDeviceFailed", self, pointer); }
    @Implementation protected void nativeDeviceListUpdated(long pointer, Object[] devicesArray) { Engine.tell("nativeDeviceListUpdated", self, pointer, devicesArray); }
    @Implementation protected void nativeMediaStatusUpdated(long pointer, Object mediaStatus) { Engine.tell("nativeMediaStatusUpdated", self, pointer, mediaStatus); }
    @Implementation protected void nativeDeviceVolumeUpdated(long pointer, double volumeLevel, boolean isMuted) { Engine.tell("nativeDeviceVolumeUpdated", self, pointer, volumeLevel, isMuted); }
    @Implementation protected void nativeCurrentDeviceFetched(long pointer, String id, String routeId, String friendlyName) { Engine.tell("nativeCurrentDeviceFetched", self, pointer, id, routeId, friendlyName); }
}
