/*
 * Checks AdobeAnalytics against a static mock of Analytics. sendView tracks a state named by the
 * "pagename" value, with only the pairs whose values are non-empty. sendEvent tracks an action
 * named by the "interaction" value. Key and value arrays of different lengths produce an error log
 * and no Analytics call.
 */
package tv.milevex.youiengineone.analytics;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;

import android.util.Log;

import com.adobe.mobile.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class AdobeAnalyticsTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void sendsViewsAndEventsToAdobe() {
        AdobeAnalytics adobe = new AdobeAnalytics(Robolectric.buildActivity(AppActivity.class).create().get());
        try (MockedStatic<Analytics> analytics = mockStatic(Analytics.class)) {
            adobe.sendView(new String[]{"pagename", "section", "empty", "none"},
                    new String[]{"home", "movies", "", null});
            // Two keys but one value: no Analytics call is made, only the ERROR log checked at the
            // end.
            adobe.sendEvent(new String[]{"interaction", "id"}, new String[]{"play"});
            // Key order differs from the value's role: the action name still comes from the
            // "interaction" key, wherever it sits.
            adobe.sendEvent(new String[]{"id", "interaction"}, new String[]{"7", "play"});

            analytics.verify(() -> Analytics.trackState("home", Map.of("pagename", "home", "section", "movies")));
            analytics.verify(() -> Analytics.trackAction("play", Map.of("interaction", "play", "id", "7")));
            // Proves the mismatched sendEvent reached Analytics in no form.
            analytics.verifyNoMoreInteractions();
        }
        assertTrue(ShadowLog.getLogsForTag("AdobeAnalytics_Priv").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.startsWith("sendEvent: ")));
    }
}
