package com.fenravo.mozi24.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class to handle Google Analytics and Gemius reporting.
 * Modeled as singleton.
 */
public class UsageReporter {

    static UsageReporter instance;

    private Context context;
    //store tracker codes separately for each screen
    private HashMap<String, HashMap<String, String>> trackerCodes;
    private String ganId1;
    private String ganId2;
    private String gaprefix;
    private Tracker tracker1, tracker2;

    /**
     * Initializes the reporter singleton if its not already created
     * @param context App context
     * @param dataSource Input stream that the reporter uses to get the tracker code. It is not closed by the reporter.
     */
    public static void initReporter(Context context, InputStream dataSource) {
        if (instance == null) {
            // Later calls are ignored and their stream is not read.
            instance = new UsageReporter(context, dataSource);
            Gemius.initialize();
        }
    }

    /**
     * Gets the instance of the reporter if it has been initialized {@link #initReporter(android.content.Context, java.io.InputStream)}.
     * @return reporter instance
     * @throws RuntimeException if the reporter has not been initialized
     */
    public static UsageReporter getInstance() {
        if (instance == null)
            throw new RuntimeException("Reporter is not initilaized!");
        return instance;
    }


    private UsageReporter(Context context, InputStream dataSource) {
        // The application context is kept because the singleton outlives any single screen.
        this.context = context.getApplicationContext();
        trackerCodes = new HashMap<>();

        try {
            parseTrackerSource(dataSource);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error initializing tracker source.", e);
            // Only the screen codes are dropped after a parse error. Any ganid1, ganid2 or
            // gaprefix read before the error is kept, and the trackers are still created.
            trackerCodes.clear();
        }
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The value is in seconds, so hits are batched and sent every 30 s.
        analytics.setLocalDispatchPeriod(30);
        tracker1 = analytics.newTracker(ganId1);

        // The second tracker exists only when the XML has a ganid2 element.
        if (ganId2 != null) {
            tracker2 = analytics.newTracker(ganId2);
        }
    }

    /**
     * Reports that the user has visited a certain screen.
     * The screen must have a tracking code with this id in the xml source for this to work; a
     * screen without one is not reported.
     * @param screen Name of the screen the user has visited.
     */
    public void reportUsage(String screen) {
        Log.i(getClass().getSimpleName(), screen);
        if (!trackerCodes.containsKey(screen))
            return;
        Log.i(getClass().getSimpleName(), trackerCodes.get(screen).get("gemius"));
        // Both trackers get the same prefixed name. gaprefix becomes "" once at least one code
        // element has been parsed without a gaprefix.
        tracker1.setScreenName(gaprefix + screen);
        tracker1.send(new HitBuilders.ScreenViewBuilder().build());

        if (tracker2 != null) {
            tracker2.setScreenName(gaprefix + screen);
            tracker2.send(new HitBuilders.ScreenViewBuilder().build());
        }

        Gemius.send(trackerCodes.get(screen).get("gemius"));

    }

    /**
     * Releases the singleton instance. Does not close the data source! Must do it manually.
     */
    public void close() {
        // Only the static reference is cleared. getInstance throws until initReporter runs again,
        // while held references keep working.
        instance = null;
    }

    /**
     * Parses the tracking codes source. This implementation uses the {@link Xml} class provided
     * by android to read the data.
     * @param dataSource Source of the xml
     */
    protected void parseTrackerSource(InputStream dataSource) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(dataSource, null);

        String currentCode = null;
        HashMap<String, String> currentTrackers = null;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    // Tag names are matched case-insensitively.
                    if (tagName.equalsIgnoreCase("ganid1")) {
                        ganId1 = parser.nextText();
                    } else if (tagName.equalsIgnoreCase("ganid2")) {
                        ganId2 = parser.nextText();
                    } else if (tagName.equalsIgnoreCase("gaprefix")) {
                        gaprefix = parser.nextText();
                    } else if (tagName.equalsIgnoreCase("code")) {
                        currentCode = parser.getAttributeValue(null, "id");
                        currentTrackers = new HashMap<>();
                    } else if (tagName.equalsIgnoreCase("tracker")) {
                        // nextText moves the parser to the closing tag, so that END_TAG is never
                        // seen by the loop. A repeated tracker name replaces the earlier value.
                        currentTrackers.put(parser.getAttributeValue(null, "name"), parser.nextText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("code")) {
                        Log.d(getClass().getSimpleName(), "Adding tracker: " + currentCode + " " + currentTrackers);
                        if (gaprefix == null)
                            gaprefix = "";
                        // A repeated code id replaces the earlier entry.
                        trackerCodes.put(currentCode, currentTrackers);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
}
