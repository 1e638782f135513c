/*
 * Checks VideoSession with engine id 3. It keeps its MediaSession active and turns system
 * transport controls and media buttons into engine play and pause callbacks while reporting
 * playback state. It sets metadata with artwork downloaded from a URL and destroys the session on
 * _clearSession. The test swaps the session's binder for a recording proxy, so calls to the media
 * session service land in told. await polls that record while advancing the main looper.
 */
package tv.milevex.youiengineone.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoSessionTest {
    private ActivityController<AppActivity> controller;
    private HttpServer server;
    /** Calls to the system's media session service: name, first argument. */
    private final List<Object[]> told = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 image, whose width of 4 is checked on the decoded artwork.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Binds to loopback on a port the system chooses, and the art URL later reads that port
        // back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.pause().stop().destroy();
    }

    private void call(VideoSession video, String name, Object... args) throws Exception {
        Engine.jni(video, name, args);
    }

    private Object await(String name, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Each pass runs main looper work for 20 ms so posted session updates reach the
            // binder.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<Object> named = new ArrayList<>();
            // toArray takes a snapshot under the list's lock, so iterating doesn't race the
            // proxy's appends.
            for (Object[] call : told.toArray(new Object[0][])) {
                if (call[0].equals(name)) {
                    named.add(call[1]);
                }
            }
            // Matches an exact count and returns the first argument of the latest matching call.
            // If more calls than expected arrive, it keeps waiting and fails after 5 seconds.
            if (named.size() == count) {
                return named.get(count - 1);
            }
        }
        throw new AssertionError(name + " not told " + count + " times");
    }

    @Test
    public void keepsAnActiveSessionAndSetsMetadataWithArtworkFromItsUrl() throws Exception {
        VideoSession video = new VideoSession(controller.get(), 3L);
        // Reads the private session field by reflection.
        MediaSession session = ReflectionHelpers.getField(video, "mSession");
        assertTrue(session.isActive());
        ISession service = ReflectionHelpers.getField(session, "mBinder");
        // The proxy records the method name and first argument, then forwards the call to the real
        // binder, so the session behaves as before.
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
                (proxy, method, args) -> {
                    told.add(new Object[] {method.getName(), args == null ? null : args[0]});
                    return method.invoke(service, args);
                }));

        // mCbStub is the callback the system invokes, so calling it acts like the system UI
        // pressing a control.
        ISessionCallback controls = ReflectionHelpers.getField(session, "mCbStub");
        controls.onPause("com.android.systemui", 1, 1000);
        // Pausing reports STATE_PAUSED, and the session stays active afterwards.
        assertEquals(PlaybackState.STATE_PAUSED, ((PlaybackState) await("setPlaybackState", 1)).getState());
        assertTrue(session.isActive());
        controls.onPlay("com.android.systemui", 1, 1000);
        await("setPlaybackState", 2);
        // Play and pause media buttons each produce one more playback state, bringing the total to
        // four.
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
            controls.onMediaButton("com.android.systemui", 1, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)), 0, null);
        }
        await("setPlaybackState", 4);
        List<String> engine = new ArrayList<>();
        for (Engine.Call c : Engine.calls()) {
            if (c.self == video) {
                engine.add(c.name + " " + c.args[0]);
            }
        }
        // Each control reaches the engine with the session's id of 3, in the order it was sent.
        assertEquals(Arrays.asList("nativeOnPause 3", "nativeOnPlay 3", "nativeOnPlay 3", "nativeOnPause 3"), engine);

        String art = "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
        // The arguments fill display title, display subtitle, title, artist, duration and the art
        // URL.
        call(video, "_updateMetadata", "Show", "S1 E2", "Pilot", "Network", 60000L, art);
        MediaMetadata metadata = (MediaMetadata) await("setMetadata", 1);
        assertEquals("Show", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("S1 E2", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals("Pilot", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Network", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(60000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        // The artwork is the 4x3 PNG fetched from the local server and decoded.
        assertEquals(4, metadata.getBitmap(MediaMetadata.METADATA_KEY_ART).getWidth());

        // An unusable art URL still sets the metadata, just without a bitmap.
        call(video, "_updateMetadata", "Show", "S1 E3", "Next", "Network", 60000L, "not a url");
        metadata = (MediaMetadata) await("setMetadata", 2);
        assertEquals("Next", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

        call(video, "_clearSession");
        // _clearSession results in exactly one destroySession call on the service.
        await("destroySession", 1);
    }
}
