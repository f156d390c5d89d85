/*
 * Builds a scroll-image advert. getView returns an empty FrameLayout at once, sized by
 * setContainerRatio and clickable through this advert. A background AsyncTask fetches the
 * configured "image" option through BitmapCache, and the bitmap is then added inside a
 * ScrollImageView. That view shifts the picture vertically as its window position changes while
 * the page scrolls.
 */
package hu.dravatec.cmadvertisement.adverts.scrollimg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.cache.BitmapCache;

public class ScrollImageAdvertView extends AdvertView {

    public static final String NAME = "scroll-img";

    public ScrollImageAdvertView(Context context, ViewGroup parent, AdverticumResponseEntity response, String channel) {
        super(context, parent, response, channel);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public View getView() {
        final FrameLayout container = new FrameLayout(getContext());
        final String url = getConfig().getOption("image");

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... args) {
                // Spaces in the configured URL become '+' before the cache lookup or download, so
                // "a b.jpg" is fetched as "a+b.jpg".
                return BitmapCache.getInstance(getContext()).getFromCacheOrDownload(url.replace(" ", "+"));

            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                // A failed fetch yields null, and the container is then left without a child.
                if (bmp != null) {
                    ScrollImageView image = new ScrollImageView(getContext(), bmp);
                    container.addView(image);
                }
            }
        }.execute();

        setContainerRatio(container);
        container.setOnClickListener(this);

        return container;
    }

    @Override
    public void destroy() {

    }


}
