/*
 * Sends tracking requests the first time an advert view becomes visible on screen. addView wraps
 * the response entity in a default first-show listener, unless one is supplied, and setListeners
 * attaches a visibility watcher chosen by API level. The watcher checks visibility on layout and
 * scroll changes, and on API 18 and up also on window attach. The first check that finds the view
 * newly visible calls the listener and detaches the watcher, so each registration reports at most
 * once.
 */
package hu.dravatec.cmadvertisement;

import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewTreeObserver;

import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.CMALog;
import hu.dravatec.cmadvertisement.utils.NetworkRequest;

public class CMTrackingManager {
    private static final String TAG = "Tracking";
    /**
     * Created eagerly and holding no state, so getInstance() always returns the same object.
     */
    private static final CMTrackingManager INSTANCE = new CMTrackingManager();

    private CMTrackingManager() {
    }

    public static CMTrackingManager getInstance() {
        return INSTANCE;
    }

    public void addView(View view, AdverticumResponseEntity responseEntity) {
        addView(view, responseEntity, null);
    }

    public void addView(View view, final AdverticumResponseEntity responseEntity, @Nullable OnAdvertFirstShowListener onAdvertFirstShowListener) {
        OnAdvertFirstShowListener listener = onAdvertFirstShowListener == null ? new OnAdvertFirstShowListener() {
            @Override
            public void onFirstShow(View view) {
                // Each URL goes out on its own thread because the callback arrives from view-tree
                // events on the UI thread, where Android forbids network calls; the response body
                // is ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (responseEntity.hasTrackingUrl()) {
                            System.out.println("Tracking sent to: " + responseEntity.getTrackingUrl());
                            new NetworkRequest(responseEntity.getTrackingUrl()).getResponseString();
                        }
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (responseEntity.hasCustomTrackingUrl()) {
                            System.out.println("Tracking sent to: " + responseEntity.getCustomTrackingUrl());
                            new NetworkRequest(responseEntity.getCustomTrackingUrl()).getResponseString();
                        }
                    }
                }).start();
            }
        } : onAdvertFirstShowListener;

        setListeners(view, listener);
    }

    private static void setListeners(View view, OnAdvertFirstShowListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The watcher object is kept alive only by the view's observer and attach listeners it
            // registers on itself.
            new ViewVisibilityListeners(view, listener);
        } else {
            new ViewVisibilityListenersPreV18(view, listener);
        }
    }

    private static void removeListeners(View view) {
        removeListeners(view, false);
    }

    private static void removeListeners(View view, boolean removeAll) {
    }

    public interface OnAdvertFirstShowListener {
        void onFirstShow(View view);
    }

    private static class ViewVisibilityListenersPreV18 implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener {
        /**
         * Remembers the last result so that only a change from hidden to visible counts as a first
         * show.
         */
        protected boolean isVisible = false;
        /**
         * Starts false here; initialize() sets the real state from the window token.
         */
        protected boolean isAttached = false;
        protected View view;
        protected OnAdvertFirstShowListener listener;

        public ViewVisibilityListenersPreV18(View view, OnAdvertFirstShowListener listener) {
            this.view = view;
            this.listener = listener;
            initialize();
        }

        protected void initialize() {
            // A view that is already in a window gets no attach callback.
            isAttached = view.getWindowToken() != null;
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            view.getViewTreeObserver().addOnScrollChangedListener(this);
            view.addOnAttachStateChangeListener(this);
        }

        public final void reInitialize() {
            // Removing before adding again keeps the listeners from being registered twice.
            removeListeners();
            initialize();
        }

        @Override
        public void onGlobalLayout() {
            if (checkAdvertVisibility()) {
                CMALog.log(TAG, "onGlobalLayout: ");
                listener.onFirstShow(view);
                removeListeners();
            }
        }

        @Override
        public void onScrollChanged() {
            if (checkAdvertVisibility()) {
                CMALog.log(TAG, "onScrollChanged: ");
                listener.onFirstShow(view);
                removeListeners();
            }
        }

        protected boolean checkAdvertVisibility() {
            // A detached view or one without a parent is treated as hidden, which also resets
            // isVisible.
            if (!isAttached || view.getParent() == null) {
                isVisible = false;
                return false;
            }

            Rect scrollBounds = new Rect();
            // getGlobalVisibleRect is true when any part of the view is on screen. Example: the
            // first layout is off screen, so this is false; a later scroll brings it into view,
            // isVisible flips to true and the method returns true once.
            if (view.getGlobalVisibleRect(scrollBounds)) {
                if (!isVisible) {
                    isVisible = true;
                    return true;
                }
            } else if (isVisible) {
                isVisible = false;
            }
            return false;
        }

        public void removeListeners() {
            // The removeOnGlobalLayoutListener name exists from API 16; older devices use the
            // earlier name of the same call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            view.getViewTreeObserver().removeOnScrollChangedListener(this);
            view.removeOnAttachStateChangeListener(this);
        }


        @Override
        public void onViewAttachedToWindow(View v) {
            // Only the attach flag changes here; visibility is checked again on the next layout or
            // scroll.
            isAttached = true;
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            isAttached = false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static class ViewVisibilityListeners extends ViewVisibilityListenersPreV18 implements ViewTreeObserver.OnWindowAttachListener {

        public ViewVisibilityListeners(View view, OnAdvertFirstShowListener listener) {
            super(view, listener);
        }

        @Override
        protected void initialize() {
            super.initialize();
            view.getViewTreeObserver().addOnWindowAttachListener(this);
        }

        @Override
        public void onWindowAttached() {
            if (checkAdvertVisibility()) {
                CMALog.log(TAG, "onWindowAttached: ");
                listener.onFirstShow(view);
                removeListeners();
            }
        }

        @Override
        public void onWindowDetached() {
        }

        @Override
        public void removeListeners() {
            // Removes the superclass listeners and then the window attach listener added in
            // initialize().
            super.removeListeners();

            view.getViewTreeObserver().removeOnWindowAttachListener(this);
        }
    }
}
