// Stand-in for Google Analytics' GoogleAnalytics (analytics service; its impl AAR is not served):
// hands out trackers that keep their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private int dispatchPeriod;

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
