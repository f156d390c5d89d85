/*
 * Turns an advert service response into a view. getAdvertView picks an AdvertView subclass from
 * the banner config's type string. renderWithMaxHeight then stacks a small grey bold label over a
 * frame holding that view in a vertical layout, with an optional fixed frame height.
 * renderAdvertView chains the two and returns an empty View when no advert can be built, so
 * callers always get something to add to their layout.
 */
package hu.dravatec.cmadvertisement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.adverts.cube.CubeAdvertView;
import hu.dravatec.cmadvertisement.adverts.gyroimg.GyroImgAdvertView;
import hu.dravatec.cmadvertisement.adverts.scrollimg.ScrollImageAdvertView;
import hu.dravatec.cmadvertisement.adverts.simpleimg.SimpleImageAdvertView;
import hu.dravatec.cmadvertisement.adverts.webview.WebAdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.entities.BannerConfigEntity;

public class CMAdvertManager {
    /**
     * Returns null for a null response, for a response without banner config, or for a type that
     * no case names; every view that is built gets the same context, parent, response and response
     * URL.
     */
    public static AdvertView getAdvertView(final ViewGroup parent, Context context, AdverticumResponseEntity adverticumResponse) {
        if (adverticumResponse == null) {
            return null;
        }

        BannerConfigEntity bannerConfig = adverticumResponse.getBannerConfigEntity();
        if (bannerConfig == null) {
            return null;
        }

        AdvertView advert = null;

        // Type strings are matched exactly and case-sensitively, e.g. "cube" builds a
        // CubeAdvertView but "Cube" falls to default and yields null.
        switch (bannerConfig.getType()) {
            case "WebView":
                advert = new WebAdvertView(context, parent, adverticumResponse, adverticumResponse.getUrl());
                break;
            case "cube":
                advert = new CubeAdvertView(context, parent, adverticumResponse, adverticumResponse.getUrl());
                break;
            case "scroll-img":
                advert = new ScrollImageAdvertView(context, parent, adverticumResponse, adverticumResponse.getUrl());
                break;
            case "gyro-img":
                advert = new GyroImgAdvertView(context, parent, adverticumResponse, adverticumResponse.getUrl());
                break;
            case "simple-img":
                advert = new SimpleImageAdvertView(context, parent, adverticumResponse, adverticumResponse.getUrl());
                break;
            default:
                break;
        }

        return advert;
    }

    public static View renderAdvertView(final ViewGroup parent, Context context, AdverticumResponseEntity adverticumResponse, int maxHeight) {
        AdvertView advertView = getAdvertView(parent, context, adverticumResponse);
        // An empty View keeps the caller's slot valid without showing a label for an advert that
        // could not be built.
        return advertView != null ? renderWithMaxHeight(advertView, maxHeight) : new View(context);
    }

    public static View renderWithMaxHeight(AdvertView advertView, int maxHeight) {
        LinearLayout parent = new LinearLayout(advertView.getContext());
        parent.setOrientation(LinearLayout.VERTICAL);

        TextView labelTV = new TextView(advertView.getContext());
        labelTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        labelTV.setTextColor(Color.GRAY);
        labelTV.setGravity(Gravity.CENTER);

        // Fixed label text shown above every rendered advert.
        labelTV.setText("Hirdetés");

        labelTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        labelTV.setTypeface(null, Typeface.BOLD);
        parent.addView(labelTV);

        FrameLayout advertFrame = new FrameLayout(advertView.getContext());
        // A positive maxHeight fixes the frame height in pixels, e.g. 250 gives a 250 px frame;
        // zero or a negative value lets the frame wrap the advert instead.
        advertFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight > 0 ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = advertView.getView();
        advertFrame.addView(view);
        // The advert view's tag is copied to the frame so code holding the frame can still read
        // it.
        advertFrame.setTag(view.getTag());

        parent.addView(advertFrame);
        return parent;
    }
}
