package tv.milevex.youiengineone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import tv.milevex.engine.Engine;
import tv.milevex.youiengine.CYIAppUtilities;

@RunWith(RobolectricTestRunner.class)
public class AppBootActivityTest {

    @Before
    public void setUp() {
        Engine.reset();
        // The flag is static and would otherwise stay set from an earlier test's boot.
        AppBootActivity.bBootActivityRun = false;
    }

    /** Launches the splash and lets its asset copy finish; returns the intent it started. */
    private static Intent boot(Intent launch) throws InterruptedException {
        AppBootActivity activity = Robolectric.buildActivity(AppBootActivity.class, launch).setup().get();
        // Gives the launch up to 30 seconds. When time runs out the loop ends with started still
        // null, and the assertion fails with a message.
        long deadline = System.currentTimeMillis() + 30000;
        Intent started;
        // Each pass sleeps briefly and then runs whatever is queued on the main looper, so work
        // the splash posts back gets a chance to start AppActivity.
        while ((started = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("AppActivity not started", started);
        return started;
    }

    private static Object deepLink() {
        // Reads the first argument of the most recent enqueueDeepLink call, or null when the boot
        // enqueued none.
        return Engine.last("enqueueDeepLink") == null ? null : Engine.last("enqueueDeepLink").args[0];
    }

    @Test
    public void bootCopiesAssetsOpensAppActivityAndHandsTheDeepLinkToTheEngine() throws Exception {
        Intent started = boot(new Intent(Intent.ACTION_MAIN, Uri.parse("app://show/7"))
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("params", "/episode/2").putExtra("st_token", "tok"));

        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(AppBootActivity.bBootActivityRun);
        assertEquals("app://show/7/episode/2?jwt=tok", deepLink());
        File version = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".assets_version");
        // The version file holds exactly "1.0", with no trailing newline.
        assertEquals("1.0", new String(Files.readAllBytes(version.toPath())));
    }

    @Test
    public void deepLinkIsBuiltFromWhatTheLaunchCarries() throws Exception {
        // With no data, params alone become the link. An empty token adds no jwt query.
        boot(new Intent(Intent.ACTION_MAIN).putExtra("params", "app://movie/3").putExtra("st_token", ""));
        assertEquals("app://movie/3", deepLink());

        // Reset between boots so deepLink reads only the next boot's call.
        Engine.reset();
        // VIEW data with no params or token is passed through unchanged.
        boot(new Intent(Intent.ACTION_VIEW, Uri.parse("app://live")).putExtra("other", 1));
        assertEquals("app://live", deepLink());

        Engine.reset();
        boot(new Intent(Intent.ACTION_MAIN).putExtra("other", 1));
        // With neither data nor params, no deep link is enqueued at all.
        assertNull(deepLink());
    }

    @Test
    public void assetsAreCopiedOncePerVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File version = new File(context.getFilesDir(), ".assets_version");
        File config = new File(context.getFilesDir(), "ADBMobileConfig.json");
        // The first call with no version file copies the assets and returns true.
        assertTrue(CYIAppUtilities.copyAssetsIfRequired(context));
        assertTrue(config.isFile());

        assertTrue(config.delete());
        // Same version: the call still returns true, but nothing is copied, so the deleted file
        // stays gone.
        assertTrue(CYIAppUtilities.copyAssetsIfRequired(context));
        assertFalse(config.exists());

        // An older recorded version forces a full copy and rewrites the version file to "1.0".
        Files.write(version.toPath(), "0.9".getBytes());
        assertTrue(CYIAppUtilities.copyAssetsIfRequired(context));
        assertTrue(config.isFile());
        assertEquals("1.0", new String(Files.readAllBytes(version.toPath())));
    }
}
