/*
 * Exercises the proxy view that hosts an Android view inside the activity's main layout on behalf
 * of the engine. Setup makes a surface texture available so rendering to the engine texture can
 * happen, and teardown destroys the activity. The test covers texture handle lookup, replacing the
 * hosted view, and geometry, visibility and background on the inner container. It also checks that
 * drawing reports a texture update only after texture presentation is turned on, and that cleanup
 * detaches the proxy.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static tv.milevex.youiengine.platform.CYIWebViewBridgeTest.call;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class CYIAndroidProxyViewTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // A surface texture named 0 at 320×480 is handed to the activity as its render target.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static int texturesUpdated() throws InterruptedException {
        // Waits for queued engine work so the count includes updates posted by drawing.
        Engine.drain();
        return Engine.calls("nativeTextureUpdated").size();
    }

    @Test
    public void showsAnAndroidViewInTheEngineAndRendersItToTheEngineTexture() throws Exception {
        // Stubs the texture handle as 5; the proxy asks for it with its own id, 9.
        Engine.answer("nativeGetTextureHandle", 5);
        CYIAndroidProxyView proxy = new CYIAndroidProxyView(activity, 9L);
        assertEquals(9L, Engine.last("nativeGetTextureHandle").args[0]);
        // The proxy sits two levels below the main layout: its parent's parent.
        assertSame(activity.getMainLayout(), proxy.getParent().getParent());
        ViewGroup container = (ViewGroup) proxy.getChildAt(0);
        TextView first = new TextView(activity);
        TextView second = new TextView(activity);
        // Setting a second platform view detaches the first, so the container holds only the
        // second.
        call(proxy, "_setPlatformView", first);
        call(proxy, "_setPlatformView", second);
        assertNull(first.getParent());
        assertSame(container, second.getParent());

        // x and y become the container's translation, and width and height become its layout size.
        proxy._setViewRectangle(10, 20, 300, 200);
        assertEquals(300, container.getLayoutParams().width);
        assertEquals(200, container.getLayoutParams().height);
        assertEquals(10f, container.getTranslationX(), 0f);
        assertEquals(20f, container.getTranslationY(), 0f);
        proxy._setVisibility(false);
        assertEquals(View.GONE, container.getVisibility());
        proxy._setVisibility(true);
        assertEquals(View.VISIBLE, container.getVisibility());
        proxy._setBackgroundColor(Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) container.getBackground()).getColor());

        // Before presentation is turned on, updating and drawing produce no texture update. After
        // it is on, they produce one update tagged with id 9.
        activity.updatePlatformViews();
        container.draw(new Canvas());
        assertEquals(0, texturesUpdated());
        proxy._toggleTexturePresentation(true);
        activity.updatePlatformViews();
        container.draw(new Canvas());
        assertEquals(1, texturesUpdated());
        assertEquals(9L, Engine.last("nativeTextureUpdated").args[0]);

        // Cleanup removes the proxy from its parent.
        proxy._cleanup();
        assertNull(proxy.getParent());
    }
}
