/*
 * Tests the web view controller, which creates a WebView for the engine object with handle 7 and
 * reports to it through nativeNotify calls. Those calls run on the engine thread, so they are read
 * only after Engine.drain. The test covers overscroll, the three load methods, history navigation,
 * auth answers, and cache clearing. It also checks that nothing is reported after release,
 * including when release happens before the engine thread has run the creation notice.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.milevex.youiengine.platform.CYIWebViewBridgeTest.call;

import android.graphics.SurfaceTexture;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import tv.milevex.engine.Engine;
import tv.milevex.youiengine.CYITextureView;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class CYIWebViewControllerTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Makes a surface available, giving the activity's texture view an engine thread to run
        // notices on.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Turns each notification into its name after the 12-character "nativeNotify" prefix, plus its
     * last argument when it has more than the handle. For example, LoadingStarted(7, url) becomes
     * "LoadingStarted" + url, and LoadingFinished(7) becomes "LoadingFinished".
     */
    private static List<String> told() throws InterruptedException {
        Engine.drain();
        List<String> told = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            if (call.name.startsWith("nativeNotify")) {
                // Every notification must carry the controller's handle, 7.
                assertEquals(7L, call.args[0]);
                told.add(call.name.substring(12) + (call.args.length > 1 ? call.args[call.args.length - 1] : ""));
            }
        }
        return told;
    }

    @Test
    public void handsItsViewToTheEngineAndReportsLoadsAuthAndNothingAfterRelease() throws Exception {
        CYIWebViewController webController = new CYIWebViewController(activity, 7L);
        // Construction posts exactly one notice, ViewAvailable, whose second argument is the
        // WebView.
        assertEquals(1, told().size());
        WebView web = (WebView) Engine.last("nativeNotifyViewAvailable").args[1];
        ShadowWebView shadow = shadowOf(web);
        // Overscroll starts off; enabling overpull switches it to scroll only when content
        // scrolls.
        assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
        webController._setOverpullEnabled(true);
        assertEquals(View.OVER_SCROLL_IF_CONTENT_SCROLLS, web.getOverScrollMode());

        call(webController, "_loadUrl", "http://127.0.0.1/a");
        assertEquals("http://127.0.0.1/a", shadow.getLastLoadedUrl());
        call(webController, "_loadFile", "pages/b.html");
        assertEquals("file:///pages/b.html", shadow.getLastLoadedUrl());
        call(webController, "_loadHTML", "<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);

        WebViewClient client = shadow.getWebViewClient();
        // Two history entries with the second one current allow back but not forward.
        shadow.pushEntryToHistory("http://127.0.0.1/a");
        shadow.pushEntryToHistory("file:///pages/b.html");
        client.onPageStarted(web, "file:///pages/b.html", null);
        client.onPageFinished(web, "file:///pages/b.html");
        assertEquals(true, call(webController, "_canNavigateBack"));
        assertEquals(false, call(webController, "_canNavigateForward"));
        call(webController, "_navigateBack");
        assertEquals(1, shadow.getGoBackInvocations());
        // After going back, forward is allowed. The error is reported with its description,
        // "refused".
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1/a");
        assertEquals(true, call(webController, "_canNavigateForward"));
        call(webController, "_navigateForward");
        assertEquals(1, shadow.getGoForwardInvocations());

        CYIWebViewBridgeTest.Auth answered = new CYIWebViewBridgeTest.Auth();
        client.onReceivedHttpAuthRequest(web, answered, "127.0.0.1", "staff");
        call(webController, "_authenticate", "ann", "pw");
        assertEquals("ann:pw", answered.answer);
        // The second auth request arrives during a load. Cancelling it makes the following finish
        // report LoadingCancelled instead of LoadingFinished.
        client.onPageStarted(web, "http://127.0.0.1/c", null);
        CYIWebViewBridgeTest.Auth cancelled = new CYIWebViewBridgeTest.Auth();
        client.onReceivedHttpAuthRequest(web, cancelled, "127.0.0.1", "staff");
        call(webController, "_cancelAuthentication");
        assertEquals("cancelled", cancelled.answer);
        client.onPageFinished(web, "http://127.0.0.1/c");
        List<String> expected = List.of("ViewAvailable" + web, "LoadingStartedfile:///pages/b.html", "LoadingFinished",
                "LoadingErrorOccurredrefused", "AuthRequiredstaff", "LoadingStartedhttp://127.0.0.1/c", "AuthRequiredstaff",
                "LoadingCancelled");
        assertEquals(expected, told());

        CookieManager.getInstance().setCookie("http://127.0.0.1", "session=1");
        call(webController, "_clearCache");
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1"));
        assertTrue(shadow.wasClearCacheCalled());

        // Release destroys the WebView, and later page callbacks add no notices.
        call(webController, "_releaseNativePointer");
        assertTrue(shadow.wasDestroyCalled());
        client.onPageStarted(web, "http://127.0.0.1/d", null);
        client.onPageFinished(web, "http://127.0.0.1/d");
        assertEquals(expected, told());
    }

    @Test
    public void aControllerReleasedBeforeTheEngineRanTellsItNothing() throws Exception {
        Engine.drain();
        // Pauses the engine thread and waits until it blocks, so the creation notice queues
        // without running.
        Thread engine = activity.getTextureView().getThread();
        CYITextureView.pause();
        while (engine.getState() != Thread.State.WAITING) {
            Thread.yield();
        }
        CYIWebViewController webController = new CYIWebViewController(activity, 7L);
        // The controller is released while its ViewAvailable notice is still queued. After resume,
        // that notice is dropped, so nothing is reported.
        call(webController, "_releaseNativePointer");
        CYITextureView.resume();
        assertEquals(List.of(), told());
    }
}
