package tv.milevex.youiengineone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.config.PlayerConfiguration;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import tv.milevex.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class YouboraPluginTest {

    @Test
    public void startsWithTheOptionsAndAdapterReportsErrorsAndStopsOnce() {
        Engine.reset();
        // Set as if the splash had already run, before AppActivity is built.
        AppBootActivity.bBootActivityRun = true;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        YouboraPlugin youbora = new YouboraPlugin(controller.get());
        // Stop before Start records nothing: the call list below begins with setAdapter.
        youbora.Stop();
        youbora.SetOptions("Show", "E1", "S1", "Cable", "Pilot", "App", true);
        BitmovinPlayer player = new BitmovinPlayerView(controller.get(), new PlayerConfiguration()).getPlayer();
        youbora.Start(player);
        Plugin plugin = Plugin.last();
        Options options = plugin.getOptions();
        // Traces SetOptions("Show","E1","S1","Cable","Pilot","App",true) into the fields: title
        // Show, season S1, dimension 1 App, dimension 2 E1, dimension 3 Pilot, username Cable.
        // HTTPS stays false even though true was passed.
        assertEquals(asList("YOUR_ACCOUNT_CODE", false, "Show", "S1", "App", "E1", "Pilot", "Cable"),
                asList(options.getAccountCode(), options.isHttpSecure(), options.getContentTitle(),
                        options.getContentSeason(), options.getContentCustomDimension1(),
                        options.getContentCustomDimension2(), options.getContentCustomDimension3(),
                        options.getUsername()));
        assertSame(player, plugin.getAdapter().getPlayer());

        youbora.Pause();
        youbora.Resume();
        // A null error map records no call; only one fireError appears below.
        youbora.OnError(null);
        Map<String, String> error = new LinkedHashMap<>();
        error.put("DESCRIPTION", "No license");
        error.put("PSDK_ERROR_CODE", "3329");
        error.put("url", "a.m3u8");
        youbora.OnError(error);
        // The third entry walks the map in insertion order, writing "key: value " for each entry,
        // which is why a LinkedHashMap is used.
        assertArrayEquals(new String[] {"No license", "3329", "DESCRIPTION: No license PSDK_ERROR_CODE: 3329 url: a.m3u8 "},
                plugin.getLastError());
        youbora.Stop();
        // The repeated Stop adds nothing: the log holds one fireStop and one removeAdapter, and
        // the adapter is gone.
        youbora.Stop();
        assertNull(plugin.getAdapter());
        assertEquals(asList("setAdapter", "disable", "enable", "fireError", "fireStop", "removeAdapter"),
                plugin.getCalls());
        controller.pause().stop().destroy();
    }
}
