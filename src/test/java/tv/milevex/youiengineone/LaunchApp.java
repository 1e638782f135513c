package tv.milevex.youiengineone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurface;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import tv.milevex.engine.Engine;

/**
 * Starts the app under Robolectric as Android would, with the engine stand-in in place of the native
 * engine: mvn -B test -Dtest=LaunchApp. Prints the engine calls and saves target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's native graphics give a SurfaceTexture no buffer, so its Surface would never be valid:
// the Surface keeps its plain shadow, which is valid until released.
@Config(shadows = ShadowSurface.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Frames come only as the clock moves, so that the engine's frame loop stays bounded.
        ShadowChoreographer.setPaused(true);
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("app://show/7"))
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("params", "/episode/2").putExtra("st_token", "token");
        AppBootActivity boot = Robolectric.buildActivity(AppBootActivity.class, launch).setup().get();
        Intent started = null;
        for (long end = System.currentTimeMillis() + 60000; started == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            started = shadowOf(boot).getNextStartedActivity();
        }
        if (started == null) {
            throw new IllegalStateException("AppBootActivity did not start AppActivity");
        }

        AppActivity app = Robolectric.buildActivity(AppActivity.class, started).setup().get();
        View window = app.getWindow().getDecorView();
        app.onSurfaceTextureAvailable(new SurfaceTexture(0), window.getWidth(), window.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        for (Engine.Call call : Engine.calls()) {
            System.out.println("engine <- " + call.name + Arrays.toString(call.args));
        }
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/launch.png");
    }
}
