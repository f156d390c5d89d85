/*
 * Builds a plain image advert. getView hands back an empty FrameLayout straight away. An AsyncTask
 * loads the configured "image" option through BitmapCache off the UI thread, and onPostExecute
 * adds the bitmap as an ImageView on the UI thread. Unlike the scroll variant, no container ratio
 * or click listener is set here, so the container has no height until the image arrives.
 */
package hu.dravatec.cmadvertisement.adverts.simpleimg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.cache.BitmapCache;

public class SimpleImageAdvertView extends AdvertView {

    public static final String NAME = "simple-img";

    public SimpleImageAdvertView(Context context, ViewGroup parent, AdverticumResponseEntity response, String channel) {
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
                // Spaces become '+' before the lookup or download, so "a b.png" is requested as
                // "a+b.png".
                return BitmapCache.getInstance(getContext()).getFromCacheOrDownload(url.replace(" ", "+"));
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                // A null bitmap means the fetch failed, and the container then stays empty.
                if (bmp != null) {
                    ImageView image = new ImageView(getContext());
                    // Full width, wrap-content height and adjustViewBounds let the height follow
                    // the bitmap's aspect ratio; for example, a 2:1 bitmap gives a view about half
                    // as tall as it is wide, and FIT_XY fills those bounds.
                    image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bmp);

                    container.addView(image);
                }
            }
        }.execute();

        return container;
    }

    @Override
    public void destroy() {

    }


}
