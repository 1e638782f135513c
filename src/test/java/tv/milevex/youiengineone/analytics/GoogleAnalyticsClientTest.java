package tv.milevex.youiengineone.analytics;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsClientTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void sendsViewsAndEventsByPosition() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        GoogleAnalyticsClient client = new GoogleAnalyticsClient(activity, "UA-1-1");
        // Traced: m1 with "2.5" gives &cm1 2.5, the null key at index 1 is skipped, "abc" at index
        // 2 becomes &cm3 0.0, and m4 with a null value is dropped. For dimensions, d1 with null is
        // dropped and d2 gives &cd2 drama.
        client.sendView("Home", new String[]{"m1", null, "m3", "m4"}, new String[]{"2.5", "9", "abc", null},
                new String[]{"d1", "d2"}, new String[]{null, "drama"});
        client.sendEvent("video", "play", "trailer", new String[]{"m1"}, new String[]{"4"},
                new String[]{"d1"}, new String[]{"kids"});

        GoogleAnalytics shared = GoogleAnalytics.getInstance(activity.getApplicationContext());
        List<Map<String, String>> hits = shared.trackers().get(0).hits();
        assertEquals(Map.of("&tid", "UA-1-1", "&t", "screenview", "&cd", "Home",
                "&cm1", "2.5", "&cm3", "0.0", "&cd2", "drama"), hits.get(0));
        // The screen name "Home" from the earlier sendView still rides on the event hit as &cd.
        // The metric "4" is sent as 4.0.
        assertEquals(Map.of("&tid", "UA-1-1", "&t", "event", "&cd", "Home", "&ec", "video", "&ea", "play",
                "&el", "trailer", "&cm1", "4.0", "&cd1", "kids"), hits.get(1));
    }
}
