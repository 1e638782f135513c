package tv.milevex.youiengineone.analytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaObject;
import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.api.event.data.DroppedVideoFramesEvent;
import com.bitmovin.player.api.event.data.StallEndedEvent;
import com.bitmovin.player.api.event.data.StallStartedEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.AppBootActivity;
import tv.milevex.youiengineone.player.BitmovinRun;
import tv.milevex.youiengineone.player.CYIBitmovinPlayer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatPluginTest {

    @Test
    public void tracksTheSessionAndEachPlayerEvent() throws Exception {
        Engine.reset();
        // Set as if the splash had already run, before AppActivity is built.
        AppBootActivity.bBootActivityRun = true;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The master playlist lists 800000 and 2000000 bandwidth variants. The low variant is two
        // 60-second segments.
        HttpServer server = BitmovinRun.serve();
        CYIBitmovinPlayer player = new CYIBitmovinPlayer(controller.get(), 7);
        // Private methods are reached through the same reflective path the engine uses.
        BitmovinRun.invoke(player, "_setupHeartbeat", "metrics", "app", "news", true, false);
        // videoTitle and videoID fill the media name and id. Any other key, here "show", becomes a
        // custom variable.
        BitmovinRun.invoke(player, "_setHeartbeatVideoMetadata", new String[] {"videoTitle", "videoID", "show"},
                new String[] {"Episode 1:", "e1", "Drama"});
        player._prepareVideo(BitmovinRun.url(server, "/master.m3u8"));
        BitmovinRun.await("nativeOnPlaybackReady");
        MediaHeartbeat heartbeat = MediaHeartbeat.last();
        assertEquals("metrics", heartbeat.getConfig().trackingServer);
        MediaObject media = heartbeat.getMedia();
        // The name loses the trailing colon of "Episode 1:". The length of 120000 ms is two
        // 60-second segments, and the ENDLIST tag makes the stream vod.
        assertEquals(asList("Episode 1", "e1", 120000.0, "vod"), asList(media.getValue("name"), media.getValue("id"),
                media.getValue("length"), media.getValue("streamType")));
        assertEquals(Collections.singletonMap("show", "Drama"), heartbeat.getVariables());

        player._play();
        BitmovinPlayer bitmovin = BitmovinRun.view(controller.get()).getPlayer();
        bitmovin.fire(new StallStartedEvent());
        bitmovin.fire(new StallEndedEvent());
        bitmovin.fire(new DroppedVideoFramesEvent(3));
        player._pause();
        player._seek(118000);
        // Seeking to 118000 ms and then advancing the clock two seconds runs the 120000 ms stream
        // to its end, so the playhead reads 120000 and trackComplete is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MediaObject qos = heartbeat.getQoS();
        // The bitrate equals the high variant's BANDWIDTH, and droppedFrames is the 3 from the
        // fired event.
        assertEquals(asList(2000000L, 2.0, 0.0, 3L, 120000.0), asList(qos.getValue("bitrate"),
                qos.getValue("startupTime"), qos.getValue("fps"), qos.getValue("droppedFrames"), heartbeat.getPlayhead()));
        // _stop is run on its own thread, as the engine calls it. It ends the session with
        // trackSessionEnd.
        BitmovinRun.onEngineThread(player::_stop);
        assertEquals(asList("trackSessionStart", "trackPlay", "trackPlay", "BitrateChange", "BufferStart",
                "BufferComplete", "trackPause", "SeekStart", "SeekComplete", "trackPlay", "trackComplete",
                "trackSessionEnd"), heartbeat.getCalls());
        server.stop(0);
        // Stopping the server and destroying the activity keep the next test from reusing this
        // port or view.
        controller.pause().stop().destroy();
    }
}
