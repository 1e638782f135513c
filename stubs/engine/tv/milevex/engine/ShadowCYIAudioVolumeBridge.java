// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.platform.CYIAudioVolumeBridge; each call is recorded in Engine.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import tv.milevex.youiengine.platform.CYIAudioVolumeBridge;

@Implements(CYIAudioVolumeBridge.class)
public class ShadowCYIAudioVolumeBridge extends ShadowBroadcastReceiver {
    @RealObject private CYIAudioVolumeBridge self;

    @Implementation protected void nativeVolumeChangedEvent(int volume) { Engine.tell("nativeVolumeChangedEvent", self, volume); }
}
