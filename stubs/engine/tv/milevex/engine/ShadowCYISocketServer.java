// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.network.CYISocketServer; each call is recorded in Engine (a Reply answer can respond).
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.youiengine.network.CYISocketServer;

@Implements(CYISocketServer.class)
public class ShadowCYISocketServer {
    @RealObject private CYISocketServer self;

    @Implementation protected void nativeHandleRequest(long cppSocketServer, Object socket, String request) { Engine.tell("nativeHandleRequest", self, cppSocketServer, socket, request); }
}
