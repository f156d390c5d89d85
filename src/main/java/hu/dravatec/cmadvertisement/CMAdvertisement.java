/*
 * Loads adverts into caller-supplied view groups through one process-wide instance, and ties
 * targeting setup to the app's activity lifecycle. initialize() builds the instance, which starts
 * a config fetch and either reads a stored user id or asks for one. AdvertLoader gathers the
 * request options and calls getAdvert. Before the config fetch reports back, getAdvert queues the
 * request; afterwards it asks CMAdverticumHelper for the advert, renders it, registers it with
 * CMTrackingManager and swaps it into the parent. Queued requests run once, in order, on a
 * single-thread executor when the config listener fires, while the lifecycle callbacks schedule
 * and cancel destroy() around activity pauses.
 */
package hu.dravatec.cmadvertisement;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.CMALog;
import hu.dravatec.cmadvertisement.utils.LocationHelper;
import hu.dravatec.cmadvertisement.utils.NetworkRequest;
import hu.dravatec.cmadvertisement.utils.Targeting;
import hu.dravatec.cmadvertisement.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CMAdvertisement implements Application.ActivityLifecycleCallbacks {
    public static final boolean DEBUG = false;
    private static final String TAG = "CMA";
    private static final String SHARED_PREFERENCES_KEY = "CMAdvertisement";
    private static final String SHARED_PREFERENCES_KEY_USER_ID = "user_id";
    private static final int DEFAULT_MAX_HEIGHT = 0;
    private static final int ERROR_CODE_NO_CONTENT = 1;
    private static final int ERROR_CODE_UNKNOWN_ERROR = 2;
    /**
     * Set only by initialize() and setCtsSite(); getAdvert dereferences it unchecked, so loading
     * an advert before initialize() throws NullPointerException.
     */
    private static CMAdvertisement INSTANCE = null;
    private static String sBaseUrl;
    private static NetworkRequest.OnErrorListener sErrorListener;
    private static String sLocationRequestString;
    private static int sAppSmallIcon;
    private static int sAppLargeIcon;
    /**
     * True between destroy() and the next reinitialize(); while true, targeting has been torn down
     * but the instance and its queue remain.
     */
    private static boolean sDestroyed;
    private AdvertView mAdvertView;
    private Context mContext;
    private CMAConfigManager mConfigManager;
    private String mSite;
    private long mAdverticumAppId;
    /**
     * Stays null until the user id response arrives when no id was stored, so requests made before
     * then send a null id.
     */
    private BigInteger mAdverticumUserId;
    private CMAConfigManager.OnConfigFetchedListener mOnConfigFetchedListener;
    private ExecutorService mExecutorService;
    /**
     * Holds requests made before the config fetch reported back; each entry re-enters getAdvert
     * when invokeAll runs them.
     */
    private Collection<Callable<Object>> mFutureTasks = new ArrayList<>();
    /**
     * Set once the config manager has reported back. A request that then finds no config fails at
     * once instead of being queued.
     */
    private boolean mConfigFetched;
    private Handler mHandler;
    /**
     * A single shared runnable, so removeCallbacks can cancel exactly the destroy that
     * onActivityPaused posted.
     */
    private Runnable mDestroyRunnable;

    private CMAdvertisement(Context context, String site, long adverticumAppId) {
        // Bound to the main looper, so the posted error callback and the destroy/reinitialize
        // runnables run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mDestroyRunnable = new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        };

        // Only an Application context delivers lifecycle callbacks; with any other context the
        // delayed destroy and the reinitialize on start never happen.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }

        mContext = context;
        mSite = site;
        mAdverticumAppId = adverticumAppId;

        // One worker thread, so queued requests run one after another in the order they were added
        // to mFutureTasks.
        mExecutorService = Executors.newSingleThreadExecutor();

        mOnConfigFetchedListener = new CMAConfigManager.OnConfigFetchedListener() {
            @Override
            public void onConfigFetched(boolean success) {
                try {
                    // This blocks until every queued call has run. It runs whether or not the
                    // fetch succeeded. A queued call that still finds no config reports its error.
                    mConfigFetched = true;
                    mExecutorService.invokeAll(mFutureTasks);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "ExecutorException during invokeAll()", e);
                } finally {
                    // After shutdown the executor accepts no more tasks, so the queue runs once
                    // per instance; later requests never queue because mConfigFetched is already
                    // true.
                    mExecutorService.shutdown();
                }
            }
        };
        // Created after the listener and executor exist, so a report that arrives straight away
        // finds both ready.
        mConfigManager = new CMAConfigManager(context, mSite, mOnConfigFetchedListener);
        setAdverticumUserId();
    }

    /**
     * Only this field changes; the config manager already received the earlier string, so a new
     * site needs setCtsSite() to fetch its config.
     */
    public void setSite(String site) {
        mSite = site;
    }

    /**
     * Initialization happens once per process; a second call throws, and setCtsSite() is the way
     * to switch sites later.
     */
    public static void initialize(Context context, String site, long adverticumAppId) {
        if (INSTANCE != null) {
            throw new RuntimeException("CMAdvertisement already initialized.");
        }

        INSTANCE = new CMAdvertisement(context, site, adverticumAppId);
        Targeting.initialize(context);

        CMALog.log(TAG, "INSTANCE initialized");
    }

    /**
     * This replaces the whole instance with a new config manager, executor and empty queue.
     * Requests queued on the old instance stay with it, and it no longer follows the activities.
     * Before initialize() this does nothing.
     */
    public static void setCtsSite(String site) {
        if (INSTANCE != null) {
            if (INSTANCE.mContext instanceof Application) {
                ((Application) INSTANCE.mContext).unregisterActivityLifecycleCallbacks(INSTANCE);
            }
            // Keeps the context and app id but starts a fresh config fetch and reads the user id
            // again.
            INSTANCE = new CMAdvertisement(INSTANCE.mContext, site, INSTANCE.mAdverticumAppId);
        }
    }

    public static void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    public static boolean addTargetOption(int targetOption) {
        return Targeting.addTargetFlag(targetOption);
    }

    public static String[] getTargetOptionPermissions(int targetOption) {
        return Targeting.getTargetOptionPermissions(targetOption);
    }

    public static void setAllowRequestPermission(boolean allowRequestPermission) {
        Targeting.setSelfRequestPermission(allowRequestPermission);
    }

    /**
     * Called directly by AdvertLoader.load() and again from a queued task; the branch depends on
     * whether the config manager has a config yet.
     */
    private static void getAdvert(final ViewGroup viewGroup, final String zone, final String position,
                                  final int maxHeight, @Nullable final List<String> keywords, @Nullable final Map<String, String> additionalCustomTargets,
                                  @Nullable final OnAdvertLoadedListener listener,
                                  @Nullable final OnAdvertErrorListener errorListener) {
        CMALog.log(TAG, "getAdvert: " + zone + " - " + position);
        if (!INSTANCE.mConfigManager.isConfigAvailable()) {
            CMALog.log(TAG, "getAdvert: config is not available");
            if (INSTANCE.mConfigFetched) {
                // The config manager has answered without a config: the advert can't load.
                if (errorListener != null) {
                    // Posted through the main-thread handler so the error reaches the caller after
                    // getAdvert returns, even when this runs on the executor thread during
                    // invokeAll.
                    INSTANCE.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorListener.onError(ERROR_CODE_UNKNOWN_ERROR);
                        }
                    });
                }
                return;
            }
            // TODO: remove getAdvert from futureTasks after execution (second run)
            INSTANCE.mFutureTasks.add(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    getAdvert(viewGroup, zone, position, maxHeight, keywords, additionalCustomTargets, listener, errorListener);
                    return null;
                }
            });
        } else {
            CMALog.log(TAG, "getAdvert: config is available");
            // Maps the zone and position to the id sent with the request, using the fetched
            // config.
            Long id = INSTANCE.mConfigManager.getAdverticumId(zone, position);
            CMALog.log(TAG, "getAdvert: adverticumId = " + id);
            CMAdverticumHelper.getAdverticumConfig(INSTANCE.mAdverticumAppId, INSTANCE.mAdverticumUserId, id, keywords, additionalCustomTargets,
                    new CMAdverticumHelper.OnAdverticumResponseListener() {
                        @Override
                        public void onResponse(boolean success, Object response) {
                            if (success) {
                                AdverticumResponseEntity config = (AdverticumResponseEntity) response;
                                // Builds the advert view with the parent's context and caps its
                                // height; a maxHeight of 0 is passed through as is.
                                AdvertView advert = CMAdvertManager.getAdvertView(viewGroup, viewGroup.getContext(), config);
                                View rendered = CMAdvertManager.renderWithMaxHeight(advert, maxHeight);

                                CMALog.log(TAG, "onResponse: for zone: " + zone + " | position: " + position + " | tracking: " + config.getTrackingUrl());
                                // Tracking is sent later, when CMTrackingManager sees the rendered
                                // view on screen for the first time.
                                CMTrackingManager.getInstance().addView(rendered, config);

                                // Adverts that handle clicks themselves keep their own handling;
                                // otherwise the advert view becomes the click listener of what was
                                // rendered.
                                if (!advert.isCustomOnClickHandling()) {
                                    rendered.setOnClickListener(advert);
                                }
                                if (listener != null) {
                                    // The loaded listener runs before the view is swapped in, so
                                    // at that moment the parent still shows its old content.
                                    listener.onLoaded(advert);
                                }

                                // Clearing first keeps a single advert in the parent, replacing
                                // whatever an earlier load put there.
                                viewGroup.removeAllViews();
                                viewGroup.addView(rendered);
                            } else {
                                // On failure the parent is emptied too; unlike the no-config case,
                                // this error callback is not posted through mHandler.
                                viewGroup.removeAllViews();
                                if (errorListener != null) {
                                    errorListener.onError(ERROR_CODE_UNKNOWN_ERROR);
                                }
                            }
                            CMALog.log(TAG, "response: " + (success ? "Sikeres" : "Sikertelen"));
                        }
                    }, sErrorListener);
        }
    }

    public static void setErrorListener(NetworkRequest.OnErrorListener errorListener) {
        sErrorListener = errorListener;
    }

    public static String getLocationRequestString() {
        return sLocationRequestString;
    }

    public static void setsLocationRequestString(String sLocationRequestString) {
        CMAdvertisement.sLocationRequestString = sLocationRequestString;
    }

    public static int getAppSmallIcon() {
        return sAppSmallIcon;
    }

    public static void setAppSmallIcon(int appSmallIcon) {
        sAppSmallIcon = appSmallIcon;
    }

    public static int getAppLargeIcon() {
        return sAppLargeIcon;
    }

    public static void setAppLargeIcon(int appLargeIcon) {
        sAppLargeIcon = appLargeIcon;
    }

    /**
     * Only targeting is torn down; the instance, config and queued requests stay, and
     * reinitialize() brings targeting back.
     */
    public static void destroy() {
        CMALog.log(TAG, "destroy()");
        Targeting.destroy();
        sDestroyed = true;
    }

    private static void reinitialize() {
        // Does nothing unless destroy() ran since the last initialization, so repeated starts do
        // not re-create targeting.
        if (sDestroyed && INSTANCE != null) {
            Targeting.initialize(INSTANCE.mContext);
            sDestroyed = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        CMALog.log(TAG, "onActivityCreated: ");

        mHandler.removeCallbacks(mDestroyRunnable);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        CMALog.log(TAG, "onActivityStarted: ");

        mHandler.removeCallbacks(mDestroyRunnable);

        // Reinitialize on Start only; onPause posts mDestroyRunnable to run after a delay
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reinitialize();
            }
        });

        // Reconnects location updates when location targeting is on; onActivityStopped disconnects
        // them again.
        CMAUIHelper.onStart(activity.getApplicationContext());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CMALog.log(TAG, "onActivityResumed: ");

        mHandler.removeCallbacks(mDestroyRunnable);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        CMALog.log(TAG, "onActivityPaused: ");
        // The one-second delay covers switching between the app's own activities, whose create,
        // start or resume callbacks cancel it before it fires.
        mHandler.postDelayed(mDestroyRunnable, 1000);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        CMALog.log(TAG, "onActivityStopped: ");
        CMAUIHelper.onStop(activity.getApplicationContext());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        CMALog.log(TAG, "onActivitySaveInstanceState: ");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CMALog.log(TAG, "onActivityDestroyed: ");
    }

    private void setAdverticumUserId() {
        // "0" is the default returned when no id has been stored yet.
        String userIdString = getSharedPreferences().getString(SHARED_PREFERENCES_KEY_USER_ID, "0");
        if (userIdString == "0") {
            CMAdverticumHelper.getAdverticumUserId(new CMAdverticumHelper.OnAdverticumResponseListener() {
                @Override
                public void onResponse(boolean success, Object response) {
                    if (success) {
                        // Saved as a decimal string so that a later start parses it back in the
                        // else branch; on failure nothing is stored and the field stays null.
                        mAdverticumUserId = (BigInteger) response;
                        getSharedPreferences().edit().putString(SHARED_PREFERENCES_KEY_USER_ID, String.valueOf(mAdverticumUserId)).commit();
                    }
                }
            });
        } else {
            // A stored value that is not a decimal number makes this throw NumberFormatException
            // from the constructor.
            mAdverticumUserId = new BigInteger(userIdString);
        }
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Fluent builder for one advert request; load() checks the options, picks the height for the
     * current orientation and hands everything to getAdvert.
     */
    public static class AdvertLoader {
        public static final int MAX_HEIGHT_PORTRAIT = 0;
        public static final int MAX_HEIGHT_LANDSCAPE = 1;

        private ViewGroup mParent;
        private String mZone;
        private String mPosition;
        /**
         * Indexed by MAX_HEIGHT_PORTRAIT (0) and MAX_HEIGHT_LANDSCAPE (1); both start at 0.
         */
        private int[] mMaxHeights = new int[2];
        private List<String> mKeywords;
        private Map<String, String> mAdditionalCustomTargets;
        private OnAdvertLoadedListener mListener;
        private OnAdvertErrorListener mErrorListener;
        private Context mContext;

        public AdvertLoader(Context context) {
            this.mContext = context;
        }

        public AdvertLoader setParent(ViewGroup parent) {
            this.mParent = parent;
            return this;
        }

        public AdvertLoader setZone(String zone) {
            this.mZone = zone;
            return this;
        }

        public AdvertLoader setPosition(String position) {
            this.mPosition = position;
            return this;
        }

        /**
         * Applies the same pixel cap to both orientations.
         */
        public AdvertLoader setMaxHeight(int maxHeight) {
            setMaxHeight(MAX_HEIGHT_PORTRAIT, maxHeight);
            setMaxHeight(MAX_HEIGHT_LANDSCAPE, maxHeight);
            return this;
        }

        public AdvertLoader setMaxHeightDp(int maxHeightDp) {
            // The dp value is converted with this loader's context and rounded to the nearest
            // pixel, e.g. 112.5 becomes 113.
            return setMaxHeight(Math.round(Utils.convertDpToPixel(maxHeightDp, mContext)));
        }

        /**
         * Set maximum advertisement height when orientation is given or
         * {@link hu.dravatec.cmadvertisement.CMAdvertisement.AdvertLoader#MAX_HEIGHT_PORTRAIT MAX_HEIGHT_PORTRAIT} (default)
         * and {@link hu.dravatec.cmadvertisement.CMAdvertisement.AdvertLoader#MAX_HEIGHT_LANDSCAPE MAX_HEIGHT_LANDSCAPE}
         *
         * @param maxHeightType MAX_HEIGHT_PORTRAIT or MAX_HEIGHT_LANDSCAPE
         * @param maxHeight     height contraint in pixels
         * @return the altered {@link hu.dravatec.cmadvertisement.CMAdvertisement.AdvertLoader AdvertLoader}
         * @throws IllegalArgumentException if maxHeightType is not one of {@link hu.dravatec.cmadvertisement.CMAdvertisement.AdvertLoader#MAX_HEIGHT_PORTRAIT MAX_HEIGHT_PORTRAIT}
         *                                  or {@link hu.dravatec.cmadvertisement.CMAdvertisement.AdvertLoader#MAX_HEIGHT_LANDSCAPE MAX_HEIGHT_LANDSCAPE}
         */
        public AdvertLoader setMaxHeight(int maxHeightType, int maxHeight) {
            // The bounds come from the array length of 2, so only 0 and 1 are accepted.
            if (maxHeightType < 0 || maxHeightType >= mMaxHeights.length) {
                throw new IllegalArgumentException("Invalid maxHeightType.");
            }
            mMaxHeights[maxHeightType] = maxHeight;
            return this;
        }

        public AdvertLoader setMaxHeightDp(int maxHeightType, int maxHeightDp) {
            return setMaxHeight(maxHeightType, Math.round(Utils.convertDpToPixel(maxHeightDp, mContext)));
        }

        public AdvertLoader addKeyword(String keyword) {
            // Created lazily; after setKeywords() this adds into the caller's own list, which
            // therefore changes too.
            if (mKeywords == null) {
                mKeywords = new ArrayList<>();
            }
            mKeywords.add(keyword);
            return this;
        }

        public AdvertLoader setKeywords(List<String> keywords) {
            this.mKeywords = keywords;
            return this;
        }

        public AdvertLoader addCustomTarget(String key, String value) {
            // A null or empty key or value is silently skipped rather than rejected.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                return this;
            }

            if (mAdditionalCustomTargets == null) {
                mAdditionalCustomTargets = new HashMap<>();
            }

            // A repeated key overwrites the earlier value.
            mAdditionalCustomTargets.put(key, value);

            return this;
        }

        public AdvertLoader setCustomTarget(Map<String, String> customTarget) {
            this.mAdditionalCustomTargets = customTarget;
            return this;
        }

        public AdvertLoader setAdvertLoadedListener(OnAdvertLoadedListener listener) {
            this.mListener = listener;
            return this;
        }

        public AdvertLoader setErrorListener(OnAdvertErrorListener errorListener) {
            this.mErrorListener = errorListener;
            return this;
        }

        public void loadInto(ViewGroup parent) {
            setParent(parent);
            load();
        }

        public void load() {
            if (mParent == null) {
                throw new IllegalArgumentException("Parent needs to be set before loading advert.");
            }
            if (mPosition == null) {
                throw new IllegalArgumentException("Position needs to be set before loading advert.");
            }
            // A missing zone falls back to "default" and the field keeps that value for later
            // loads.
            if (mZone == null) {
                mZone = "default";
            }
            if (mMaxHeights[MAX_HEIGHT_LANDSCAPE] == 0) {
                mMaxHeights[MAX_HEIGHT_LANDSCAPE] = DEFAULT_MAX_HEIGHT;
            }
            if (mMaxHeights[MAX_HEIGHT_PORTRAIT] == 0) {
                mMaxHeights[MAX_HEIGHT_PORTRAIT] = DEFAULT_MAX_HEIGHT;
            }

            // The orientation is read at load time; any value other than landscape, such as square
            // or undefined, uses the portrait cap.
            int orientation = Utils.getOrientation(mContext);
            int maxHeightType = orientation == Configuration.ORIENTATION_LANDSCAPE ? MAX_HEIGHT_LANDSCAPE : MAX_HEIGHT_PORTRAIT;
            getAdvert(mParent, mZone, mPosition, mMaxHeights[maxHeightType], mKeywords, mAdditionalCustomTargets, mListener, mErrorListener);
        }
    }

    public interface OnAdvertLoadedListener {
        void onLoaded(AdvertView advert);
    }

    /**
     * Both failure paths in getAdvert pass ERROR_CODE_UNKNOWN_ERROR (2).
     */
    public interface OnAdvertErrorListener {
        void onError(int errorCode);
    }

    /**
     * Location connects and disconnects only when the location target is enabled at the moment of
     * the call, always through the application context.
     */
    public static class CMAUIHelper {
        public static void onStart(Context context) {
            if (Targeting.isTargetEnabled(Targeting.TARGET_LOCATION)) {
                LocationHelper.getInstance(context.getApplicationContext()).connect();
            }
        }

        public static void onStop(Context context) {
            if (Targeting.isTargetEnabled(Targeting.TARGET_LOCATION)) {
                LocationHelper.getInstance(context.getApplicationContext()).disconnect();
            }
        }
    }
}
