// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.platform.CYIWebViewController; each call is recorded in Engine.
package tv.milevex.engine;

import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.youiengine.platform.CYIWebViewController;

@Implements(CYIWebViewController.class)
public class ShadowCYIWebViewController {
    @RealObject private CYIWebViewController self;

    @Implementation protected void nativeNotifyLoadingStarted(long nativePointer, String url) { Engine.tell("nativeNotifyLoadingStarted", self, nativePointer, url); }
    @Implementation protected void nativeNotifyLoadingFinished(long nativePointer) { Engine.tell("nativeNotifyLoadingFinished", self, nativePointer); }
    @Implementation protected void nativeNotifyLoadingCancelled(long nativePointer) { Engine.tell("nativeNotifyLoadingCancelled", self, nativePointer); }
    @Implementation protected void nativeNotifyLoadingErrorOccurred(long nativePointer, String description) { Engine.tell("nativeNotifyLoadingErrorOccurred", self, nativePointer, description); }
    @Implementation protected void nativeNotifyAuthRequired(long nativePointer, String hostname, String realm) { Engine.tell("nativeNotifyAuthRequired", self, nativePointer, hostname, realm); }
    @Implementation protected void nativeNotifyViewAvailable(long nativePointer, View view) { Engine.tell("nativeNotifyViewAvailable", self, nativePointer, view); }
}
