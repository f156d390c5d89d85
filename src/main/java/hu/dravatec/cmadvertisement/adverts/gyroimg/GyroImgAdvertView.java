/*
 * Builds the gyro image advert: getView returns an empty FrameLayout at once and fills it after
 * the image is loaded off the main thread. The loaded bitmap's aspect ratio picks either a
 * horizontally or a vertically scrolling gyro view. That view gets this advert as its click
 * listener and is told of the advert's parent and its ViewGroup ancestors before it is added to
 * the container.
 */
package hu.dravatec.cmadvertisement.adverts.gyroimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.cache.BitmapCache;

public class GyroImgAdvertView extends AdvertView {
    public static final String NAME = "gyro-img";

    public GyroImgAdvertView(Context context, ViewGroup parent, AdverticumResponseEntity data, String containerId) {
        super(context, parent, data, containerId);
    }

    @Override
    public View getView() {
        final FrameLayout container = new FrameLayout(getContext());
        final String url = getConfig().getOption("image");

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Spaces in the configured URL are replaced with '+' before the cache lookup or
                // download.
                return BitmapCache.getInstance(getContext()).getFromCacheOrDownload(url.replace(" ", "+"));
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed load leaves the container empty.
                if (bitmap != null) {
                    float imageAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                    final float containerAspectRatio = getContainerRatio();

                    // An image wider than the container scrolls sideways; one of equal or taller
                    // ratio scrolls vertically.
                    if (imageAspectRatio > containerAspectRatio) {
                        GyroImageViewH horizontalImageView = new GyroImageViewH(getContext(), bitmap);
                        // Set before addView so the listener is in place when the view attaches
                        // and forwards it to its image.
                        horizontalImageView.setOnClickListener(GyroImgAdvertView.this);
                        setImageAdvertViewParents(getParent(), horizontalImageView);
                        container.addView(horizontalImageView);
                    } else {
                        GyroImageViewV verticalImageView = new GyroImageViewV(getContext(), bitmap);
                        verticalImageView.setOnClickListener(GyroImgAdvertView.this);
                        setImageAdvertViewParents(getParent(), verticalImageView);
                        container.addView(verticalImageView);
                    }
                }
            }
        }.execute();

        setContainerRatio(container);

        return container;
    }

    private void setImageAdvertViewParents(View parent, GyroParentHandler handler) {
        // Walks up from the given view, registering it and each ViewGroup above it; the walk stops
        // at null, at a non-ViewGroup view, or at a parent that is not a View.
        if (parent == null) {
            return;
        }

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)parent;
            handler.addParent(group);

            ViewParent grandParent = group.getParent();
            if (grandParent != null && grandParent instanceof View) {
                setImageAdvertViewParents((View)grandParent, handler);
            }
        }
    }

    @Override
    public void destroy() {
    }
}
