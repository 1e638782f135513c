/*
 * Sends screen views and events to Google Analytics through one Tracker created in the constructor
 * from the tracking id. Custom metrics and dimensions arrive as parallel name and value arrays.
 * The names are only logged, and each value goes into the slot given by its array position plus
 * one. Both send methods catch and log any exception. setDispatchInterval and setDryRun change the
 * shared GoogleAnalytics instance for the activity, not just this tracker.
 */
package tv.milevex.youiengineone.analytics;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tv.milevex.youiengine.CYIActivity;

public class GoogleAnalyticsClient {

    private static final String TAG = "GoogleAnalyticsClient";

    private Tracker mTracker = null;
    private CYIActivity mActivity = null;
    private String mTrackingId = null;

    public GoogleAnalyticsClient(CYIActivity activity, String trackingId) {
        GoogleAnalytics gAInstance = GoogleAnalytics.getInstance(activity);
        mTracker = gAInstance.newTracker(trackingId);
        mActivity = activity;
        mTrackingId = trackingId;
    }

    public void sendView(String screenName, String[] metricNames,
                         String[] metricValues, String[] dimensionNames,
                         String[] dimensionValues) {

        try {
            Log.d(TAG, "sendView: [" + screenName + "]");

            // The screen name is stored on the tracker, so later hits from this client, including
            // events, also carry it.
            mTracker.setScreenName(screenName);
            HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();

            // Slots follow array position, not the name, so names {"a",null,"c"} set metrics 1 and
            // 3 and leave 2 unset.
            for (int i = 0; i < metricNames.length; i++) {
                if (metricNames[i] == null || metricValues[i] == null) {
                    continue;
                }
                Log.d(TAG, "sendView: metrics[" + metricNames[i] + ":" + metricValues[i] + "]");

                // A value that fails to parse is logged and still sent as 0, e.g. "abc" becomes
                // metric value 0.0.
                float floatValue = 0;
                try {
                    floatValue = Float.parseFloat(metricValues[i]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage());
                }

                //GA metric indices are 1-based
                hitBuilder.setCustomMetric(i + 1, floatValue);
            }

            // Dimension values are sent as given strings, with the same position-based numbering
            // as metrics.
            for (int i = 0; i < dimensionNames.length; i++) {
                if (dimensionNames[i] == null || dimensionValues[i] == null) {
                    continue;
                }
                Log.d(TAG, "sendView: dimensions[" + dimensionNames[i] + ":" + dimensionValues[i] + "]");

                //GA dimension indices are 1-based
                hitBuilder.setCustomDimension(i + 1, dimensionValues[i]);
            }

            // One hit carries the screen name, all metrics and all dimensions.
            mTracker.send(hitBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, "sendView: " + e.getMessage());
        }
    }

    public void sendEvent(String category, String action, String label,
                          String[] metricNames, String[] metricValues,
                          String[] dimensionNames, String[] dimensionValues) {

        try {
            Log.d(TAG, "sendEvent: [" + category + ":" + action + ":" + label + "}");

            HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
            // Category, action and label are passed through unchecked.
            hitBuilder.setCategory(category);
            hitBuilder.setAction(action);
            hitBuilder.setLabel(label);

            // Metrics map to slots exactly as in sendView, with unparsable values sent as 0.
            for (int i = 0; i < metricNames.length; i++) {
                if (metricNames[i] == null || metricValues[i] == null) {
                    continue;
                }
                Log.d(TAG, "sendEvent: metrics[" + metricNames[i] + ":" + metricValues[i] + "]");

                float floatValue = 0;
                try {
                    floatValue = Float.parseFloat(metricValues[i]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage());
                }

                //GA metric indices are 1-based
                hitBuilder.setCustomMetric(i + 1, floatValue);
            }

            for (int i = 0; i < dimensionNames.length; i++) {
                if (dimensionNames[i] == null || dimensionValues[i] == null) {
                    continue;
                }
                Log.d(TAG, "sendEvent: dimensions[" + dimensionNames[i] + ":" + dimensionValues[i] + "]");

                //GA dimension indices are 1-based
                hitBuilder.setCustomDimension(i + 1, dimensionValues[i]);
            }

            mTracker.send(hitBuilder.build());

        } catch (Exception e) {
            Log.e(TAG, "sendEvent: " + e.getMessage());
        }
    }

    /**
     * Sets, in seconds, how often queued hits are dispatched for all trackers of this
     * GoogleAnalytics instance.
     */
    public void setDispatchInterval(int seconds) {
        GoogleAnalytics instance = GoogleAnalytics.getInstance(mActivity);
        instance.setLocalDispatchPeriod(seconds);
    }

    /**
     * When enabled, hits are built but not sent to Google Analytics servers.
     */
    public void setDryRun(boolean enabled){
        GoogleAnalytics instance = GoogleAnalytics.getInstance(mActivity);
        instance.setDryRun(enabled);
    }
}
