/*
 * Tests the web view bridge, which adds a WebView to a given layout and reports to the engine. The
 * bridge calls nativeSetup on construction and loads the pending URL when started. Its
 * WebViewClient turns page start, finish and error into numbered message events, records the
 * failing URL, and passes HTTP auth requests to the engine, answering them with the engine's
 * credentials or a cancel. Back either navigates history or detaches and destroys the view and
 * posts a dismissal event. The call helper and Auth handler here are shared with the other
 * platform tests.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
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
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class CYIWebViewBridgeTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    /**
     * Records how the bridge answered an auth request: "user:password" after proceed, "cancelled"
     * after cancel, null if never answered.
     */
    static class Auth extends HttpAuthHandler {
        String answer;

        @Override public void proceed(String user, String password) { answer = user + ":" + password; }

        @Override public void cancel() { answer = "cancelled"; }
    }

    /** Calls an engine entry point as JNI would. */
    static Object call(Object target, String name, Object... args) throws Exception {
        return Engine.jni(target, name, args);
    }

    @Before
    public void setUp() {
        Engine.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Collects the first argument of each nativePostWebViewMessageEvent call, in call order.
     */
    private static List<Object> events() {
        List<Object> events = new ArrayList<>();
        for (Engine.Call call : Engine.calls("nativePostWebViewMessageEvent")) {
            events.add(call.args[0]);
        }
        return events;
    }

    /**
     * Sends a BACK key-up straight to the WebView and returns whether it was handled.
     */
    private static boolean back(WebView web) {
        return web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showsPagesAndTellsTheEngineTheirEventsAuthAndDismissal() throws Exception {
        ViewGroup root = activity.getMainLayout();
        CYIWebViewBridge bridge = new CYIWebViewBridge(activity, root);
        assertNotNull(Engine.last("nativeSetup"));
        // The URL is given before the view is started and is what the new WebView loads.
        bridge._loadUrl("http://127.0.0.1/a");
        // With the engine stubbed to report the view as visible, the started WebView is VISIBLE.
        Engine.answer("nativeIsWebViewVisible", true);
        bridge._startWebView();
        // The started WebView is the child most recently added to the root.
        WebView web = (WebView) root.getChildAt(root.getChildCount() - 1);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1/a", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        bridge._loadHtml("<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        bridge._hideWebView();
        assertEquals(View.GONE, web.getVisibility());
        bridge._showWebView();
        assertEquals(View.VISIBLE, web.getVisibility());

        WebViewClient client = shadow.getWebViewClient();
        // Start posts 0, the first finish posts 1, the repeated finish posts nothing, and the
        // error posts 2, so the events are 0, 1, 2.
        client.onPageStarted(web, "http://127.0.0.1/a", null);
        client.onPageFinished(web, "http://127.0.0.1/a");
        client.onPageFinished(web, "http://127.0.0.1/a");
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1/b");
        assertEquals(List.of(0, 1, 2), events());
        assertEquals("http://127.0.0.1/b", Engine.last("nativeSetLastRequestUrl").args[0]);

        Auth answered = new Auth();
        client.onReceivedHttpAuthRequest(web, answered, "127.0.0.1", "staff");
        assertArrayEquals(new Object[] {"127.0.0.1", "staff"}, Engine.last("nativeAuthenticationRequired").args);
        // One request receives two answers; only the first credentials reach its handler.
        bridge._authenticate("ann", "pw");
        bridge._authenticate("bob", "pw");
        Auth cancelled = new Auth();
        client.onReceivedHttpAuthRequest(web, cancelled, "127.0.0.1", "staff");
        // The cancel answers the second pending request.
        bridge._cancelAuthentication();
        assertEquals("ann:pw", answered.answer);
        assertEquals("cancelled", cancelled.answer);

        shadowOf(activity).clearNextStartedActivities();
        // A non-web link is handed to an outside activity and overrides loading, while a plain
        // http URL stays in the view.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/c"));

        CookieManager.getInstance().setCookie("http://127.0.0.1", "session=1");
        // Clearing data removes cookies and the WebView cache.
        call(bridge, "_clearData");
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1"));
        assertTrue(shadow.wasClearCacheCalled());

        // With history available, back goes back and keeps the view attached. Without history,
        // back removes the view from the root, destroys it, and posts event 3.
        shadow.setCanGoBack(true);
        assertTrue(back(web));
        assertEquals(1, shadow.getGoBackInvocations());
        assertSame(root, web.getParent());
        shadow.setCanGoBack(false);
        assertTrue(back(web));
        assertNull(web.getParent());
        assertTrue(shadow.wasDestroyCalled());
        assertEquals(List.of(0, 1, 2, 3), events());
    }
}
