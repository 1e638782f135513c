/*
 * Forwards parallel name and value string arrays to Adobe Mobile Analytics: sendView tracks a
 * state named by the "pagename" entry, and sendEvent tracks an action named by the "interaction"
 * entry. The constructor points the Adobe Config at the application context before any tracking
 * call. Both send methods pass their pairs through createMap and send nothing when no value
 * survives. Any exception, including a values array shorter than the names array, is caught and
 * logged rather than thrown.
 */
package tv.milevex.youiengineone.analytics;

import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.HashMap;
import java.util.Map;

import tv.milevex.youiengine.CYIActivity;

public class AdobeAnalytics {
    private static final String TAG = "AdobeAnalytics_Priv";

    private CYIActivity activity = null;

    public AdobeAnalytics(CYIActivity activity) {
        Log.d(TAG, "Creating AdobeAnalytics...");
        this.activity = activity;
        Config.setContext(this.activity.getApplicationContext());
    }

    public String getVersion() {
        return Config.getVersion();
    }

    public void setVerboseLogging(boolean verbose){
        Config.setDebugLogging(verbose);
    }

    public void sendView(String[] metricNames, String[] metricValues) {

        try {
            // Stays empty when no "pagename" pair is present; when the name repeats, the last
            // non-null value is used.
            String pageName = "";
            for (int i = 0; i < metricNames.length; i++) {

                // This null filter only affects page-name lookup and logging; createMap applies
                // its own filter to the data sent.
                if (metricNames[i] == null || metricValues[i] == null) {
                    continue;
                }

                if(metricNames[i].equals("pagename")){
                    pageName = metricValues[i];
                }
                Log.d(TAG, "sendView: metrics[" + metricNames[i] + ":" + metricValues[i] + "]");
            }

            Map metrics = createMap(metricNames, metricValues);

            // For names {"pagename","section"} and values {"home",""}, the map is {pagename=home},
            // so trackState("home", {pagename=home}) is sent; the name entry stays in the data.
            if (metrics.size() > 0) {
                Analytics.trackState(pageName, metrics);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendView: " + e.getMessage());
        }
    }

    public void sendEvent(String[] metricNames, String[] metricValues) {
        try {
            // Stays empty when no "interaction" pair is present; when the name repeats, the last
            // non-null value is used.
            String interaction = "";
            for (int i = 0; i < metricNames.length; i++) {

                if (metricNames[i] == null || metricValues[i] == null) {
                    continue;
                }
                if(metricNames[i].equals("interaction")){
                    interaction = metricValues[i];
                }
                Log.d(TAG, "sendView: metrics[" + metricNames[i] + ":" + metricValues[i] + "]");
            }

            Map metrics = createMap(metricNames, metricValues);

            if (metrics.size() > 0) {
                Analytics.trackAction(interaction, metrics);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendEvent: " + e.getMessage());
        }
    }

    /**
     * Keeps only pairs whose value is non-empty; a repeated name keeps its later value, and a null
     * name with a value becomes a null key.
     */
    private  HashMap<String, Object> createMap(String[] metricNames, String[] metricValues) {
        HashMap<String, Object> metrics = new HashMap<String, Object>();

        for (int i = 0; i < metricNames.length; i++) {

            // Null and empty values are dropped.
            if (metricValues[i] != null && metricValues[i].length() > 0) {
                metrics.put(metricNames[i], metricValues[i]);
            }
        }

        return metrics;
    }
}
