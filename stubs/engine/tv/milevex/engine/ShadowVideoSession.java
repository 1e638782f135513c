// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengineone.session.VideoSession; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.youiengineone.session.VideoSession;

@Implements(VideoSession.class)
public class ShadowVideoSession {
    @RealObject private VideoSession self;

    @Implementation protected boolean nativeOnPause(long nativePointer) { return Engine.call("nativeOnPause", false, self, nativePointer); }
    @Implementation protected boolean nativeOnPlay(long nativePointer) { return Engine.call("nativeOnPlay", false, self, nativePointer); }
}
