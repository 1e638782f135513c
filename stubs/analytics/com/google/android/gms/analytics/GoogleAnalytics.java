// Stand-in for GoogleAnalytics of play-services-analytics: the only served version with it, 8.4.0, is built for
// play-services-basement 8.4.0, and beside the basement 17.1.0 that Cast needs its getInstance fails at run time
// (a basement class it uses is gone). Only the members the project calls, and what a run reads back.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Tracker> trackers = new ArrayList<>();
    private boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One shared instance per application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** The trackers made so far, oldest first. */
    public synchronized List<Tracker> trackers() {
        return new ArrayList<>(trackers);
    }

    /** Hits are kept, not dispatched, so the period has nothing to time. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** In dry run, hits are built but never dispatched. */
    public void setDryRun(boolean enabled) {
        dryRun = enabled;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }
}
