/*
 * Exercises CYIBitmovinPlayer, built with id 7, against the local HLS server. The tests cover the
 * source configuration with its DRM header and pre-roll ad, the order and arguments of native
 * callbacks, track listing and selection, seeking, activity pause and resume, stop, stalls, stream
 * end, load errors and observer events. Each test gets a fresh engine log, activity, server and
 * player. calls() narrows the engine log to this player, and the observer appends every event it
 * receives to events.
 */
package tv.milevex.youiengineone.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.milevex.youiengineone.player.CYIBitmovinPlayer.PlayerEvent.*;

import android.os.Looper;

import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.api.event.data.StallEndedEvent;
import com.bitmovin.player.api.event.data.StallStartedEvent;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.advertising.AdItem;
import com.bitmovin.player.config.media.SourceItem;
import com.npaw.youbora.lib6.plugin.Plugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.AppBootActivity;

@RunWith(RobolectricTestRunner.class)
public class CYIBitmovinPlayerTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private HttpServer server;
    private CYIBitmovinPlayer player;
    /**
     * Filled by the observer added in setUp, in the order notifications arrive.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // Set as if the splash had already run, before AppActivity is built.
        AppBootActivity.bBootActivityRun = true;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        server = BitmovinRun.serve();
        player = new CYIBitmovinPlayer(activity, 7);
        player.addObserver((observable, event) -> events.add(event));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Both the server and the activity are torn down after each test, so ports and views don't
        // leak into the next one.
        controller.pause().stop().destroy();
    }

    private List<String> calls() {
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            // Keeps only native calls whose receiver is this player.
            if (call.self == player) {
                names.add(call.name);
            }
        }
        return names;
    }

    private static String args(String nativeName) {
        // deepToString prints array arguments by content, for example "[7, [0], [French], [fr],
        // [true], 0]". It throws if the callback was never recorded.
        return Arrays.deepToString(Engine.last(nativeName).args);
    }

    @Test
    public void playsThePreRollThenTheSourceWithItsTracksAndTellsTheEngineAndObservers() throws Exception {
        String url = BitmovinRun.url(server, "/master.m3u8");
        String vast = BitmovinRun.url(server, "/vast");
        // The token set through the private method shows up as the x-isp-token header of the first
        // DRM configuration.
        BitmovinRun.invoke(player, "_setDrmToken", "token");
        player._setupAd(vast);
        player._setupYoubora("Show", "E1", "S1", "Cable", "Pilot", "App", false);
        player._prepareVideo(url);
        BitmovinPlayerView view = BitmovinRun.view(activity);
        PlayerConfiguration config = view.getPlayer().getConfig();
        SourceItem source = config.getSourceConfiguration().getFirstSourceItem();
        assertEquals(url, source.getUrl());
        assertEquals("token", source.getDrmConfigurations().get(0).getHttpHeaders().get("x-isp-token"));
        AdItem preRoll = config.getAdvertisingConfiguration().getSchedule().get(0);
        assertEquals("pre", preRoll.getPosition());
        assertEquals(vast, preRoll.getSources().get(0).getTag());

        BitmovinRun.await("nativeOnPlaybackReady");
        player._play();
        // The ad break wraps the ad and finishes before playback begins. The audio and caption
        // tracks are reported only after that.
        assertEquals(asList("nativeOnPlaybackReady", "nativeAdBreakStarted", "nativeAdStarted", "nativeAdCompleted",
                "nativeAdBreakCompleted", "nativeOnPlaybackBegan", "nativeOnAudioTracksUpdated",
                "nativeOnClosedCaptionUpdated"), calls());
        assertEquals("[7, 0, 0]", args("nativeAdStarted"));
        CYIBitmovinPlayer.AudioTrackInfo[] audio =
                (CYIBitmovinPlayer.AudioTrackInfo[]) Engine.last("nativeOnAudioTracksUpdated").args[1];
        // Two audio tracks come from the master playlist, and the Spanish rendition is the second,
        // at index 1.
        assertEquals(asList(2, 1, "Spanish", "es", 0), asList(audio.length, audio[1].index, audio[1].name,
                audio[1].language, Engine.last("nativeOnAudioTracksUpdated").args[2]));
        // Only French is listed, because Notes has no LANGUAGE. The last argument,
        // Integer.MAX_VALUE, changes to 0 once track 0 is selected.
        assertEquals("[7, [0], [French], [fr], [true], 2147483647]", args("nativeOnClosedCaptionUpdated"));

        player._selectAudioTrack(1);
        player._selectAudioTrack(2);
        player._selectClosedCaptionsTrack(0);
        // Index 2 is past the two audio tracks, so the earlier selection of 1 stays active.
        assertEquals(1, player._getActiveAudioTrack().index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        player._seek(90500);
        assertEquals("[7, 90000, 2000]", args("nativeOnSeekStarted"));
        // The seek callbacks carry 90000 and 2000, while _getCurrentTime reports the requested
        // 90500.
        assertEquals("[7, 90000, 2000]", args("nativeOnSeekComplete"));
        assertEquals(90500, player._getCurrentTime());

        controller.pause();
        // Pausing the activity removes the player view, and resuming puts it back.
        assertNull(view.getParent());
        controller.resume();
        assertNotNull(view.getParent());
        // After the resume, the caption update reports track 0, as selected above.
        assertEquals("[7, [0], [French], [fr], [true], 0]", args("nativeOnClosedCaptionUpdated"));

        BitmovinRun.onEngineThread(player::_stop);
        assertNull(view.getParent());
        // Stopping detaches the view and resets the current time to 0.
        assertEquals(0, player._getCurrentTime());
        // Youbora records two enables and a single stop, and no error.
        assertEquals(asList("setAdapter", "enable", "enable", "fireStop", "removeAdapter"), Plugin.last().getCalls());
        // Observers get no ad or track events. After the seek, the activity's pause and resume and
        // the final stop account for PAUSE, PLAY and PAUSE.
        assertEquals(asList(VIDEO_LOAD, PLAY, BITRATE_CHANGE, SEEK_START, SEEK_COMPLETE, PAUSE, PLAY, PAUSE), events);
    }

    @Test
    public void stallsTheEndAndALoadErrorReachTheEngineAndObservers() throws Exception {
        player._setupYoubora("Show", "E1", "S1", "Cable", "Pilot", "App", false);
        player._prepareVideo(BitmovinRun.url(server, "/master.m3u8"));
        BitmovinRun.await("nativeOnPlaybackReady");
        player._play();
        BitmovinRun.view(activity).getPlayer().fire(new StallStartedEvent());
        BitmovinRun.view(activity).getPlayer().fire(new StallEndedEvent());
        // 119000 ms is one second before the 120000 ms end, so the one-second idle reaches
        // playback complete.
        player._seek(119000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // /gone.m3u8 is not served, so loading it reports a player error.
        player._prepareVideo(BitmovinRun.url(server, "/gone.m3u8"));
        BitmovinRun.await("nativeOnPlayerError");
        assertEquals(asList("nativeOnBufferingStarted", "nativeOnBufferingEnded", "nativeOnSeekStarted",
                "nativeOnSeekComplete", "nativeOnPlaybackComplete", "nativeOnPlayerError"), calls().subList(4, 10));
        assertEquals(asList(VIDEO_LOAD, PLAY, BITRATE_CHANGE, BUFFER_START, BUFFER_COMPLETE, SEEK_START, SEEK_COMPLETE,
                COMPLETE), events);

        player._stop();
        // This time _stop runs on the test thread, and idle runs what it posted.
        shadowOf(Looper.getMainLooper()).idle();
        // No fireError is recorded for the failed load.
        assertEquals(asList("setAdapter", "enable", "fireStop", "removeAdapter"), Plugin.last().getCalls());
    }

    @Test
    public void aSubtitleWithALanguageButNoNameIsReportedAsUnknown() throws Exception {
        player._prepareVideo(BitmovinRun.url(server, "/unnamed.m3u8"));
        BitmovinRun.await("nativeOnPlaybackReady");
        player._play();
        BitmovinRun.await("nativeOnClosedCaptionUpdated");
        // A subtitle with a language but no NAME is listed with the name "Unknown".
        assertEquals("[7, [0], [Unknown], [de], [true], 2147483647]", args("nativeOnClosedCaptionUpdated"));
    }
}
