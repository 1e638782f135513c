/*
 * Checks that dream start and stop broadcasts sent through the app activity reach the engine as
 * native calls only while the activity is resumed. The test drives the activity lifecycle with a
 * Robolectric controller. It idles the main looper so queued broadcasts are delivered, then counts
 * the engine calls that were recorded.
 */
package tv.milevex.youiengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.AppBootActivity;

@RunWith(RobolectricTestRunner.class)
public class CYIDreamBroadcastReceiverTest {
    @Test
    public void dreamsReachEngineWhileResumed() {
        // Clears engine calls recorded by earlier tests so the counts start at zero.
        Engine.reset();
        // Marks the boot activity as already run before AppActivity is built.
        AppBootActivity.bBootActivityRun = true;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        controller.get().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        // Broadcasts are queued on the main looper, so it is idled for 100 ms to deliver them
        // before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, Engine.calls("nativeOnDreamStarted").size());
        assertEquals(1, Engine.calls("nativeOnDreamStopped").size());
        // While paused, the start broadcast is not forwarded, so the start count stays 1. After
        // resume, the stop broadcast is forwarded again, so the stop count rises to 2.
        controller.pause();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.resume();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, Engine.calls("nativeOnDreamStarted").size());
        assertEquals(2, Engine.calls("nativeOnDreamStopped").size());
    }
}
