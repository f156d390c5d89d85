/*
 * Decides whether to show a rating prompt, and which one. init() stores the configuration, records
 * the first-use date and starts a background fetch whose JSON reply is parsed into a static list
 * of rating objects. The measure methods raise the app-start and custom-event counters kept in
 * SharedPreferencesManager. theProcess() collects the rating objects whose rules the counters and
 * elapsed days satisfy, picks one at random and, if the device is online and the skip interval has
 * passed, shows a chat or star dialog fragment. It only has something to show once the fetch
 * started by init() has returned and been parsed.
 */
package hu.dravatec.heisenberg;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.dravatec.heisenberg.fragment.ChatDialogFragment;
import hu.dravatec.heisenberg.fragment.StarDialogFragment;
import hu.dravatec.heisenberg.model.RatingObject;
import hu.dravatec.heisenberg.model.RootJsonResponse;
import hu.dravatec.heisenberg.model.Ui;
import hu.dravatec.heisenberg.utils.NetworkRequest;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Heisenberg {

    private static final String DIALOG_TAG = "dialog_tag";
    private static final String TAG = "CmRate";
    /**
     * volatile makes the double-checked lock in getInstance() publish a fully built instance.
     */
    private volatile static Heisenberg instance;
    private HeisenbergConfiguration configuration;
    /**
     * Static and set by parseResponse from the server reply. It is null before the first reply
     * arrives and after malformed JSON.
     */
    private static ArrayList<RatingObject> allRatings;
    /**
     * Rating objects whose rules currently hold. The list is created lazily, rebuilt on each
     * theProcess() call and emptied once a dialog is posted.
     */
    private static ArrayList<RatingObject> activeRatings;

    /**
     * The first check runs without locking so that calls after creation don't synchronize, and the
     * second check inside the lock stops two threads from each creating an instance.
     */
    public static Heisenberg getInstance() {
        if (instance == null) {
            synchronized (Heisenberg.class) {
                if (instance == null) instance = new Heisenberg();
            }
        }
        return instance;
    }

    public enum Action {
        FORM("FORM"),
        STORE("STORE");

        public String action;

        Action(String action) {
            this.action = action;
        }
    }

    /**
     * Compared with Ui.getType() in startRater. A type matching neither value shows no dialog.
     */
    private enum ConfigType {
        CHAT("CHAT"),
        STAR("STAR");

        public String type;

        ConfigType(String type) {
            this.type = type;
        }
    }

    /**
     * The fetch is asynchronous, so saveFirstDate() runs before any reply arrives. Calling init
     * again refetches and overwrites allRatings but keeps the stored first date.
     */
    public synchronized void init(HeisenbergConfiguration configuration) {
        this.configuration = configuration;
        getConfigFromServer(configuration.apiUrl);
        saveFirstDate();
    }

    private synchronized void getConfigFromServer(String apiUrl) {
        // The download runs in doInBackground, and onPostExecute hands the reply to parseResponse
        // on the main thread.
        new Communicate().execute(apiUrl);
    }

    public static void startGooglePlayAppPage(Context context) {
        final String appPackageName = context.getApplicationContext().getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static void measureCustomEvent() {
        SharedPreferencesManager.increaseCounter(SharedPreferencesManager.PREF_CUSTOM_EVENT);
    }

    public static void measureAppStart() {
        SharedPreferencesManager.increaseCounter(SharedPreferencesManager.PREF_APP_START);
    }

    /**
     * Counts a start only if more than intervalInMillis has passed since the last counted start.
     * For example, with an interval of 1800000 ms and the last counted start 10 minutes ago,
     * nothing is counted.
     */
    public static void measureAppStartWithInterval(long intervalInMillis) {
        if (isAppStart(intervalInMillis)) SharedPreferencesManager.increaseCounter(SharedPreferencesManager.PREF_APP_START);
    }

    /**
     * Runs the whole decision: rebuild the active list, pick one at random, try to show it. A null
     * allRatings or no matching rule makes this do nothing.
     */
    public static void theProcess(final Context context) {
        checkPossibleRater();
        startRater(context, getRandomPossibleRater());
    }

    private static void showStarDialog(final Context context, final Ui ui) {
        // new Handler() uses the calling thread's looper. Posting defers the fragment transaction
        // to that looper's next pass.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm;
                try {
                    Activity activity = (Activity) context;
                    fm = activity.getFragmentManager();
                    // Star and chat dialogs share DIALOG_TAG, so one already showing, of either
                    // kind, blocks a new one.
                    Fragment f = fm.findFragmentByTag(DIALOG_TAG);
                    if (f == null) StarDialogFragment.newInstance(ui).show(fm, DIALOG_TAG);
                } catch (ClassCastException exception) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            }
        });
    }

    /**
     * Same flow as showStarDialog but with ChatDialogFragment.
     */
    private static void showChatDialog(final Context context, final Ui ui) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm;
                try {
                    Activity activity = (Activity) context;
                    fm = activity.getFragmentManager();
                    Fragment f = fm.findFragmentByTag(DIALOG_TAG);
                    if (f == null) ChatDialogFragment.newInstance(ui).show(fm, DIALOG_TAG);
                } catch (ClassCastException exception) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            }
        });
    }

    public HeisenbergConfiguration getConfiguration() {
        return configuration;
    }

    private void parseResponse(String responseString) {
        try {
            Gson gson = new Gson();
            RootJsonResponse response = gson.fromJson(responseString, RootJsonResponse.class);
            // A null parse result or a missing message leaves allRatings as it was. Malformed JSON
            // sets it to null.
            if (response == null || response.getMessage() == null) {
                return;
            }
            allRatings = response.getMessage().getRatingObjects();
        } catch (JsonSyntaxException ex) {
            allRatings = null;
        }
    }

    private static void startRater(Context context, RatingObject ro) {
        if (ro == null) {
            return;
        }
        // Both gates must pass: a connected network, and no skip timeout still running.
        if (isNetworkAvailable(context) && hasSkippedRaterDialogInTime()) {
            // Written before the dialog is posted, and also for an unknown type, so the skip
            // interval counts from this attempt even if nothing appears.
            SharedPreferencesManager.setLong(SharedPreferencesManager.PREF_LAST_SHOWN, Calendar.getInstance().getTimeInMillis());
            String type = ro.getUi().getType();
            if (ConfigType.CHAT.type.equals(type)) {
                showChatDialog(context, ro.getUi());
                // Clearing happens only when a dialog was posted. An unknown type leaves the list
                // in place until the next checkPossibleRater().
                clearArray();
            } else if (ConfigType.STAR.type.equals(type)) {
                showStarDialog(context, ro.getUi());
                clearArray();
            }
        }
    }

    private static void clearArray() {
        if (activeRatings != null) {
            activeRatings.clear();
        }
    }

    private static void checkPossibleRater() {
        // Starts from an empty active list so that each call reflects only the current counters.
        clearArray();
        if (allRatings != null) {
            for (RatingObject ro : allRatings) {
                checkPossibleRater(ro);
            }
        }
    }

    private static void checkPossibleRater(RatingObject ro) {
        int appStartCount = SharedPreferencesManager.getInt(SharedPreferencesManager.PREF_APP_START);
        int customEventCount = SharedPreferencesManager.getInt(SharedPreferencesManager.PREF_CUSTOM_EVENT);
        long firstDate = SharedPreferencesManager.getLong(SharedPreferencesManager.PREF_FIRST_USE_DATE);
        boolean neverShow = SharedPreferencesManager.getBoolean(SharedPreferencesManager.PREF_NEVER);

        // Each rule is tested on its own, and one rule meeting all three conditions is enough. An
        // object with two met rules is added twice, which doubles its chance in
        // getRandomPossibleRater().
        for (RatingObject.Rule rule : ro.getRules()) {
            // PREF_NEVER set to true stops every rating object from becoming active.
            if (!neverShow) {
                if (isRuleMet(rule.getAppStart(), appStartCount) && isRuleMet(rule.getCustomEvent(), customEventCount) && isDayUsageMet(rule.getDaysUsage(), firstDate)) {
                    addRatingObjectToActiveList(ro);
                }
            }
        }
    }

    /**
     * daysUsage 0 means no limit. Otherwise the rule holds once more than daysUsage days have
     * passed since the first date. For example, 3 days is 259200000 ms.
     */
    private static boolean isDayUsageMet(int daysUsage, long firstDate) {
        if (daysUsage == 0) return true;
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(firstDate);
        // 24L makes the product a long, since 30 days is 2592000000 ms, which is beyond the int
        // range.
        if (calendar.getTimeInMillis() - date.getTime() > daysUsage * 24L * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * 0 turns the condition off. Otherwise the count must be strictly greater than the threshold,
     * so rule 5 needs 6.
     */
    private static boolean isRuleMet(int rule, int prefValue) {
        if (rule == 0) return true;
        if (prefValue > rule) {
            return true;
        }
        return false;
    }

    private static void addRatingObjectToActiveList(RatingObject ro) {
        if (activeRatings == null) {
            activeRatings = new ArrayList<>();
        }
        activeRatings.add(ro);
    }

    private static RatingObject getRandomPossibleRater() {
        // The pick is uniform over the list. null means nothing qualified, and startRater then
        // shows nothing.
        if (activeRatings != null && activeRatings.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(activeRatings.size());
            return activeRatings.get(index);
        } else {
            return null;
        }
    }

    private static void saveFirstDate() {
        // A stored 0 counts as unset, so only the first init() records the date and later calls
        // keep it.
        if (SharedPreferencesManager.getLong(SharedPreferencesManager.PREF_FIRST_USE_DATE) == 0) {
            SharedPreferencesManager.setLong(SharedPreferencesManager.PREF_FIRST_USE_DATE, Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * True when no skip timeout is stored (0) or more than skipDay days have passed since
     * PREF_LAST_SHOWN. For example, skipDay 2 with the last showing 30 hours ago compares
     * 108000000 with 172800000 ms and gives false.
     */
    private static boolean hasSkippedRaterDialogInTime() {
        int skipDay = SharedPreferencesManager.getInt(SharedPreferencesManager.PREF_SKIP_TIMEOUT);
        if (skipDay == 0) return true;
        Date date = new Date(SharedPreferencesManager.getLong(SharedPreferencesManager.PREF_LAST_SHOWN));
        if (Calendar.getInstance().getTimeInMillis() - date.getTime() > skipDay * 24L * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo may return null when there is no network, hence the null check
        // before isConnected().
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static boolean isAppStart(long intervalInMillis) {
        long now = Calendar.getInstance().getTimeInMillis();
        long previousAppStart = SharedPreferencesManager.getLong(SharedPreferencesManager.PREF_LAST_APP_START);
        if (now - previousAppStart > intervalInMillis) {
            // Only counted starts move the stored time, so rejected starts don't push the interval
            // forward.
            SharedPreferencesManager.setLong(SharedPreferencesManager.PREF_LAST_APP_START, now);
            return true;
        }
        return false;
    }

    /**
     * Inner rather than static so that onPostExecute can call parseResponse on the enclosing
     * singleton.
     */
    private class Communicate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params[0] is the apiUrl passed through init().
            NetworkRequest networkRequest = new NetworkRequest(params[0]);
            return networkRequest.getResponseString();
        }

        @Override
        protected void onPostExecute(String result) {
            parseResponse(result);
        }
    }
}
