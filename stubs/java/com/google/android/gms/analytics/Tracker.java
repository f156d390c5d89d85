// Stand-in for Google Analytics' Tracker (analytics service; its impl AAR is not served): keeps
// each hit it is sent, with the screen name set at that time, and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("screenName", screenName);
        hits.add(hit);
    }
}
