/*
 * Holds the context, parent container, response entity and target URL given at construction, and
 * leaves building and tearing down the actual view to subclasses through getView and destroy.
 * Subclasses read banner options through getConfig and can size a child container from the
 * parent's measured width and a configurable ratio. By default a click opens the URL through an
 * ACTION_VIEW intent. A subclass that handles clicks itself flags this with
 * setCustomOnClickHanding, and the flag can be read through isCustomOnClickHandling.
 */
package hu.dravatec.cmadvertisement.adverts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.entities.BannerConfigEntity;

/**
 * View alap osztálya
 */
public abstract class AdvertView implements View.OnClickListener {

    /**
     * Fallback width-to-height ratio, used when the "container-ratio" option is missing, empty,
     * "0" or not a number.
     */
    private static final float DEFAULT_CONTAINER_RATIO = 1.5f;

    private Context mContext;
    private ViewGroup mParent;
    private int mMaxHeight;
    private AdverticumResponseEntity mResponseEntity;
    /**
     * Stays false unless a subclass calls setCustomOnClickHanding.
     */
    private boolean mCustomOnClickHandling = false;
    private String mUrl;

    public AdvertView(Context context, ViewGroup parent, AdverticumResponseEntity responseEntity, String url) {
        mContext = context;
        mParent = parent;
        mResponseEntity = responseEntity;
        mUrl = url;
    }

    public abstract View getView();

    public abstract void destroy();

    public final Context getContext() {
        return mContext;
    }

    protected final String getUrl() {
        return mUrl;
    }

    public final void setUrl(String url) {
        mUrl = url;
    }

    protected final BannerConfigEntity getConfig() {
        return mResponseEntity.getBannerConfigEntity();
    }

    public final AdverticumResponseEntity getResponseEntity() {
        return mResponseEntity;
    }

    public final void setMaxHeight(int height) {
        mMaxHeight = height;
    }

    protected final int getMaxHeight() {
        return mMaxHeight;
    }

    protected final ViewGroup getParent() {
        return mParent;
    }

    /**
     * Releases the reference to the context
     */
    protected final void destroyContext() {
        // Afterwards getContext returns null, and onClick calls startActivity on that context.
        mContext = null;
    }

    /**
     * Set to true if the onClick event is handled internally by the view
     */
    protected final void setCustomOnClickHanding(boolean customOnClickHandling) {
        this.mCustomOnClickHandling = customOnClickHandling;
    }

    public final boolean isCustomOnClickHandling() {
        return mCustomOnClickHandling;
    }

    protected final float getContainerRatio() {
        // A value of "0" is treated like a missing option because the ratio is used as a divisor
        // in setContainerRatio.
        String containerRatioString = getConfig().getOption("container-ratio");
        if (!TextUtils.isEmpty(containerRatioString) && !containerRatioString.equals("0")) {
            try {
                return Float.parseFloat(containerRatioString);
            } catch (NumberFormatException e) {
                // nothing to do here
            }
        }
        return DEFAULT_CONTAINER_RATIO;
    }

    protected final void setContainerRatio(ViewGroup child) {
        // Height is the parent's measured width divided by the ratio: a width of 900 with the
        // default 1.5 gives 600. The parent must already be measured, otherwise its width is 0 and
        // so is the height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getParent().getMeasuredWidth() / getContainerRatio()));
        child.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // Uses the context and URL held by this object, so both must still be set when a click
        // arrives.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getUrl()));
        getContext().startActivity(intent);
    }
}
