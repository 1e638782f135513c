// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.player.CYIExoPlayer; each call is recorded in Engine. Named by string, so this
// file compiles without the player library.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "tv.milevex.youiengine.player.CYIExoPlayer")
public class ShadowCYIExoPlayer {
    @RealObject private Object self;

    @Implementation protected void nativeOnPlayerError(long nativePointer, String errorMessage) { Engine.tell("nativeOnPlayerError", self, nativePointer, errorMessage); }
    @Implementation protected void nativeOnPlayerStateChanged(long nativePointer, boolean playWhenReady, int playbackState) { Engine.tell("nativeOnPlayerStateChanged", self, nativePointer, playWhenReady, playbackState); }
    @Implementation protected void nativeOnVideoSizeChanged(long nativePointer, int videoWidth, int videoHeight) { Engine.tell("nativeOnVideoSizeChanged", self, nativePointer, videoWidth, videoHeight); }
}
