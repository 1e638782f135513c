// Stand-in for Tracker of play-services-analytics (see GoogleAnalytics.java for why): keeps the hits it would
// dispatch instead of sending them to the collection server, which is not rebuilt.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    /** Kept on the tracker: every later hit carries it. */
    public synchronized void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** The hit's parameters over the tracker's fields; dropped in dry run. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        if (!analytics.isDryRunEnabled()) {
            hits.add(hit);
        }
    }

    /** The hits that would be dispatched, oldest first. */
    public synchronized List<Map<String, String>> hits() {
        return new ArrayList<>(hits);
    }
}
