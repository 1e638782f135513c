/*
 * Tests of how AppActivity forwards its lifecycle, surface and system events to the engine as
 * native calls, and how engine answers steer it: back handling, the load-failure dialog and the
 * boot overlay. start() builds the activity, gives it a 320x480 SurfaceTexture and settles the
 * looper; every test calls it, because tearDown destroys the activity it creates.
 */
package tv.milevex.youiengineone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.milevex.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        // With the choreographer paused, frame callbacks stay bounded inside settle().
        ShadowChoreographer.setPaused(true);
        AppBootActivity.bBootActivityRun = true;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        settle();
    }

    /** Runs what the UI thread has due, frames included (the choreographer is paused so that frames stay bounded). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * A call with one argument is listed as that argument, and any other call as the list of its
     * arguments.
     */
    private List<Object> args(String name) {
        List<Object> args = new ArrayList<>();
        for (Engine.Call call : Engine.calls(name)) {
            args.add(call.args.length == 1 ? call.args[0] : Arrays.asList(call.args));
        }
        return args;
    }

    @Test
    public void engineFollowsTheActivityItsSurfaceAndItsEvents() {
        start();
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            // nativeUpdate calls whose first argument is true are left out of the order check.
            if (call.self == activity && !(call.name.equals("nativeUpdate") && (Boolean) call.args[0])) {
                names.add(call.name);
            }
        }
        // nativeOnStart only has to appear; its place in the order is not asserted.
        assertTrue(names.remove("nativeOnStart"));
        assertEquals(Arrays.asList("nativeOnCreate", "nativeOnResume", "nativeSurfaceCreated",
                "nativeUpdate", "nativeUpdate"), names);

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onLowMemory();
        // RUNNING_LOW maps to 1, COMPLETE to 2, UI_HIDDEN to 0, and onLowMemory to 80.
        assertEquals(Arrays.asList(1, 2, 0, 80), args("nativeOnLowMemory"));

        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // The same landscape configuration twice yields a single callback, with false.
        controller.configurationChange(land);
        assertEquals(Arrays.asList(false), args("nativeOnOrientationChanged"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://live")));
        // Only an ACTION_VIEW intent forwards its URI; the intent with no action is ignored.
        controller.newIntent(new Intent().setData(Uri.parse("app://ignored")));
        assertEquals(Arrays.asList("app://live"), args("nativeIncomingUrlReceived"));

        // The engine's answer decides: true keeps the activity, false lets it finish.
        Engine.answer("nativeOnBackPressed", true);
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        Engine.answer("nativeOnBackPressed", false);
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void engineThatFailsToLoadGetsAnErrorDialogThatClosesTheActivity() {
        // If nativeOnCreate returns false, an "Error loading" dialog appears, and its positive
        // button finishes the activity.
        Engine.answer("nativeOnCreate", false);
        start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error loading", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootOverlayIsShownOnResumeUntilSoftBootCompletes() throws Exception {
        start();
        ViewGroup main = activity.getMainLayout();
        // The overlay is the last child of the main layout and survives pause and resume until
        // soft boot completes.
        View overlay = main.getChildAt(main.getChildCount() - 1);
        assertTrue(overlay instanceof RelativeLayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        controller.pause().resume();
        settle();
        assertEquals(overlay, main.getChildAt(main.getChildCount() - 1));

        // Completion removes the overlay and sets the orientation to SCREEN_ORIENTATION_USER;
        // later resumes add no overlay again.
        Engine.jni(activity, "_onSoftBootCompleted");
        settle();
        assertEquals(-1, main.indexOfChild(overlay));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        controller.pause().resume();
        settle();
        for (int i = 0; i < main.getChildCount(); i++) {
            assertFalse(main.getChildAt(i) instanceof RelativeLayout);
        }
    }
}
