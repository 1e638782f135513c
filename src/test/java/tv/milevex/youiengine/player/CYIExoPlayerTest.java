/*
 * Robolectric tests drive a CYIExoPlayer, created with id 7 on a real AppActivity, against HLS
 * playlists and a fake MP4 served over loopback by an in-process HttpServer. Engine records every
 * native callback, and states() turns the nativeOnPlayerStateChanged calls into "a/b" strings that
 * the tests compare and that prepare() polls for "false/4". The server handler can hold one
 * request path on a latch (gated and gate), so a test can pause and resume the activity while
 * loading is still in flight. tearDown opens the latch before stopping the server so no handler
 * thread stays blocked.
 */
package tv.milevex.youiengine.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.AppBootActivity;

@RunWith(RobolectricTestRunner.class)
public class CYIExoPlayerTest {
    /**
     * Media playlist with two 10-second segments and an end tag; every variant and rendition
     * serves it, which is why the VOD duration is 2 × 10 s = 20000 ms.
     */
    private static final String VOD = "#EXTM3U\n#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n#EXT-X-ENDLIST\n";
    /**
     * Two audio renditions (en, fr) and one subtitle rendition (es), plus three variants listed
     * out of bandwidth order: the lowest is 400000 bps and the highest is 2500000 bps.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"French\",LANGUAGE=\"fr\",URI=\"fr.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Spanish\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,AUDIO=\"a\",SUBTITLES=\"s\"\nmid.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=400000,AUDIO=\"a\",SUBTITLES=\"s\"\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,AUDIO=\"a\",SUBTITLES=\"s\"\nhigh.m3u8\n";

    /**
     * Request path to response body; any path missing here gets a 404 with no body.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * A cached pool lets other requests be served while one handler thread waits on the gate.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Starts already open (count 0); volatile because the test thread replaces it while server
     * threads read it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * The only path whose request waits on gate; by default only the mid variant stalls, after the
     * master playlist has loaded.
     */
    private volatile String gated = "/mid.m3u8";
    private HttpServer server;
    private ActivityController<AppActivity> controller;
    private CYIExoPlayer player;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        files.put("/master.m3u8", MASTER);
        for (String name : asList("mid", "low", "high", "en", "fr", "es")) {
            files.put("/" + name + ".m3u8", VOD);
        }
        files.put("/live.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlive/media.m3u8\n");
        files.put("/live/media.m3u8", "#EXTM3U\n#EXTINF:6,\na.ts\n");
        files.put("/video.mp4", "....ftypisom");
        // Port 0 binds a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals(gated)) {
                    // The 10-second bound keeps a latch that is never opened from holding a server
                    // thread forever.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the response is still sent afterwards.
                Thread.currentThread().interrupt();
            }
            String body = files.get(path);
            // Length -1 means no body, which is used for the 404; otherwise the length is counted
            // in UTF-8 bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.getBytes(UTF_8).length);
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes(UTF_8));
            }
            exchange.close();
        });
        server.start();
        AppBootActivity.bBootActivityRun = true;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        player = new CYIExoPlayer(controller.get(), 7L);
    }

    @After
    public void tearDown() {
        // The latch must open before the server and pool stop, or a handler can stay parked in
        // await.
        gate.countDown();
        server.stop(0);
        pool.shutdownNow();
        controller.pause().stop().destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Every state callback must carry the player id 7; arguments 1 and 2 are joined as in
     * "true/4".
     */
    private static List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Engine.Call call : Engine.calls("nativeOnPlayerStateChanged")) {
            assertEquals(7L, call.args[0]);
            states.add(call.args[1] + "/" + call.args[2]);
        }
        return states;
    }

    /** Runs the main looper's tasks, frames included: a view added to the layout holds later tasks until its frame. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls every 5 ms and runs the main looper each time, because the player's callbacks land
     * there; fails after 10 s.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Because Engine is cleared only in setUp and in one test, a "false/4" recorded earlier also
     * satisfies the wait.
     */
    private void prepare(String path, int videoType) throws InterruptedException {
        player._prepareVideo(url(path), videoType);
        await(() -> states().contains("false/4"));
    }

    /**
     * Walks up the superclasses until the field is found, and rethrows NoSuchFieldException once
     * the class with no superclass has also been tried.
     */
    private static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void hlsPlaybackReachesTheEngine() throws Exception {
        // Muting before prepare must carry over: after prepare the renderer volume is 0, and
        // unmuting sets it to 1.
        player._mute(true);
        prepare("/master.m3u8", 0);
        player._playVideo();
        player._pauseVideo();
        idle();
        // "false/2" while loading, "false/4" once ready, "true/4" on play, then "false/4" again
        // after pause.
        assertEquals(asList("false/2", "false/4", "true/4", "false/4"), states());

        // 12000 ms lands in the second 10-second segment, inside the 20000 ms total.
        player._seek(12000);
        assertEquals(12000, player._getCurrentTime());
        assertEquals(20000, player._getVideoDuration());
        assertTrue(player._isMuted());
        assertEquals(0f, field(field(player, "audioRenderer"), "volume"));
        player._mute(false);
        assertEquals(1f, field(field(player, "audioRenderer"), "volume"));
    }

    @Test
    public void tracksComeFromTheRenditions() throws Exception {
        prepare("/master.m3u8", 0);
        assertEquals(2, player._getAudioTrackCount());
        // Index 2 is past the two renditions and yields an empty string.
        assertEquals(asList("en", "fr", ""), asList(player._getAudioTrackLanguage(0), player._getAudioTrackLanguage(1), player._getAudioTrackLanguage(2)));
        assertEquals(0, player._getActiveAudioTrack());
        assertTrue(player._selectAudioTrack(1));
        // Out-of-range indices return false and leave the active track at 1.
        assertFalse(player._selectAudioTrack(2));
        assertFalse(player._selectAudioTrack(-1));
        assertEquals(1, player._getActiveAudioTrack());

        assertEquals(1, player._getClosedCaptionsTrackCount());
        assertEquals("es", player._getClosedCaptionsTrackLanguage(0));
        // -1 stands for no active caption track, both before any selection and after
        // _disableClosedCaptions.
        assertEquals(-1, player._getActiveClosedCaptionsTrack());
        assertFalse(player._selectClosedCaptionsTrack(1));
        assertTrue(player._selectClosedCaptionsTrack(0));
        assertEquals(0, player._getActiveClosedCaptionsTrack());
        player._disableClosedCaptions();
        assertEquals(-1, player._getActiveClosedCaptionsTrack());
    }

    @Test
    public void statisticsFollowThePlaylist() throws Exception {
        // The media playlist has no end tag, so the stream is live; its single 800000 bps variant
        // gives 800 kbps for both the default and the current bitrate.
        prepare("/live.m3u8", 0);
        CYIExoPlayer.Statistics stats = player._getStatistics();
        assertTrue(stats.bIsLive);
        assertEquals(800f, stats.fDefaultBitrateKbps, 0);
        assertEquals(800f, stats.fBitrateKbps, 0);
        assertEquals(0f, stats.fBufferLengthMs, 0);
        assertEquals(2500f, stats.fMinimumBufferLengthMs, 0);
        // Live duration reads as 0, and the one audio track has an empty language because the
        // variant declares no renditions.
        assertEquals(0, player._getVideoDuration());
        assertEquals(1, player._getAudioTrackCount());
        assertEquals("", player._getAudioTrackLanguage(0));
        assertEquals(0, player._getClosedCaptionsTrackCount());

        // After stop, the bitrate and buffer length fall back to -1 and bIsLive to false, while
        // the 2500 ms minimum buffer is kept.
        player._stop();
        stats = player._getStatistics();
        assertFalse(stats.bIsLive);
        assertEquals(-1f, stats.fBitrateKbps, 0);
        assertEquals(-1f, stats.fBufferLengthMs, 0);
        assertEquals(2500f, stats.fMinimumBufferLengthMs, 0);
    }

    @Test
    public void maxBitrateIsCappedAtTheLowestVariant() throws Exception {
        prepare("/master.m3u8", 0);
        // The meter is reached through the private rendererBuilder field.
        CYIHLSBandwidthMeter meter = (CYIHLSBandwidthMeter) field(field(player, "rendererBuilder"), "bandwidthMeter");
        // One huge transfer pushes the raw estimate above every variant, so the cap alone decides
        // the results below.
        meter.onTransferStart();
        meter.onBytesTransferred(Integer.MAX_VALUE);
        meter.onTransferEnd();
        // The asserted values fit the cap, raised to at least the lowest variant, times 1.25 plus
        // 1: 1000 → 400000 → 500001, and 2000000 → 2500001.
        player._setMaxBitrate(1000);
        assertEquals(500001, meter.getBitrateEstimate());
        player._setMaxBitrate(2000000);
        assertEquals(2500001, meter.getBitrateEstimate());
        // Long.MAX_VALUE leaves the raw estimate uncapped, so it exceeds 2500001.
        player._setMaxBitrate(Long.MAX_VALUE);
        assertTrue(meter.getBitrateEstimate() > 2500001);

        // A meter with no playlist has no variant floor: 1000000 → 1250001.
        meter = new CYIHLSBandwidthMeter();
        meter.onTransferStart();
        meter.onBytesTransferred(Integer.MAX_VALUE);
        meter.onTransferEnd();
        meter.setMaxBitrate(1000000);
        assertEquals(1250001, meter.getBitrateEstimate());
    }

    @Test
    public void progressiveAndFailingUrls() throws Exception {
        // Video type 3 with an MP4 gives -1 for both bitrates and a non-live stream.
        prepare("/video.mp4", 3);
        CYIExoPlayer.Statistics stats = player._getStatistics();
        assertEquals(-1f, stats.fDefaultBitrateKbps, 0);
        assertEquals(-1f, stats.fBitrateKbps, 0);
        assertFalse(stats.bIsLive);

        player._stop();
        // A missing playlist must reach nativeOnPlayerError with a message containing 404.
        player._prepareVideo(url("/gone.m3u8"), 0);
        await(() -> Engine.last("nativeOnPlayerError") != null);
        assertTrue(Engine.last("nativeOnPlayerError").args[1].toString().contains("404"));
        player._stop();
        player._prepareVideo(url("/gone.mp4"), 3);
        // Waits for a count of two because the first error is still recorded.
        await(() -> Engine.calls("nativeOnPlayerError").size() == 2);
        assertTrue(Engine.last("nativeOnPlayerError").args[1].toString().contains("404"));
        assertEquals(7L, Engine.last("nativeOnPlayerError").args[0]);
    }

    @Test
    public void pauseAndResumeKeepPositionAndTracks() throws Exception {
        prepare("/master.m3u8", 0);
        player._selectAudioTrack(1);
        player._selectClosedCaptionsTrack(0);
        player._seek(9000);
        // The old surface view is kept to show that pause and resume put a new one in its place.
        Object surface = field(player, "surface");
        controller.pause();
        controller.resume();
        assertEquals(9000, player._getCurrentTime());
        assertEquals(1, player._getActiveAudioTrack());
        assertEquals(0, player._getActiveClosedCaptionsTrack());
        View view = (View) field(player, "surface");
        assertNotSame(surface, view);
        // The new surface sits three parents below the activity's main layout.
        assertSame(controller.get().getMainLayout(), view.getParent().getParent().getParent());

        // Second part: with the mid variant gated, loading stalls after the master playlist, and a
        // pause and resume during the stall must add a second "false/2" before "false/4".
        player._stop();
        idle();
        Engine.reset();
        gate = new CountDownLatch(1);
        player._prepareVideo(url("/master.m3u8"), 0);
        await(() -> states().contains("false/2"));
        controller.pause();
        controller.resume();
        gate.countDown();
        await(() -> states().contains("false/4"));
        assertEquals(asList("false/2", "false/2", "false/4"), states());
    }

    @Test
    public void pauseAndResumeBeforeTheRenderersAreBuilt() throws Exception {
        // This gates the master playlist itself, so pause and resume happen before any playlist is
        // parsed; the test only requires that the ready state still arrives.
        gated = "/master.m3u8";
        gate = new CountDownLatch(1);
        player._prepareVideo(url("/master.m3u8"), 0);
        idle();
        controller.pause();
        controller.resume();
        gate.countDown();
        await(() -> states().contains("false/4"));
    }
}
