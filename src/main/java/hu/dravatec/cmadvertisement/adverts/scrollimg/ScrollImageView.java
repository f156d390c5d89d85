package hu.dravatec.cmadvertisement.adverts.scrollimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import hu.dravatec.cmadvertisement.utils.Utils;

/**
 * Ez a view implementalja a parent tavolsagatol fuggo kepek scrolloja.
 */

public class ScrollImageView extends View implements ViewTreeObserver.OnScrollChangedListener {

    private float mImageAspectRatio = 1;
    private Bitmap mSourceImage;
    private Bitmap mOutputImage;
    private int mParentHeight;
    private int[] mViewLocation = new int[2];
    private int mStartViewLocation;
    private int mDisplayHeight;


    public ScrollImageView(Context context, Bitmap source) {
        super(context);

        mSourceImage = source;
        mDisplayHeight = Utils.getDisplayHeight(getContext());

        if (mSourceImage != null) {
            mImageAspectRatio = (float) mSourceImage.getWidth() / mSourceImage.getHeight();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);


        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            mParentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
        }

        getLocationInWindow(mViewLocation);
        mStartViewLocation = mViewLocation[1];

        // Ha a view messze a screenen kivul van a kezdeti layoutban, pl. a 1. kep majd a 3. alatt jelenik meg
        // akkor normalizaljuk
        mStartViewLocation = Math.min(mStartViewLocation, mDisplayHeight - mParentHeight);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }


    private int getImageDrawY() {

        if(mDisplayHeight == 0){
            return 0;
        }

        // A kepet minden scrollnal ujra szamitjuk a scroll position alapjan, hogy hol legyen a kep a view-n belul,
        // hogy ha a szulo magassaga nagyobb, mint a view magassaga, akkor alul lapoljon a parent aljahoz,
        // abban az esetben egyebkent fel.

        int maxOffsetY = mParentHeight - mOutputImage.getHeight();
        int dy = maxOffsetY + mStartViewLocation;
        dy = dy - mViewLocation[1];
        return Math.min(dy, 0);
    }

    private int getImageDrawX() {
        return 0;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSourceImage == null || getParent() == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) getParent();
        if (mOutputImage == null) {
            int pW = parent.getMeasuredWidth();
            int pH = (int) (pW / mImageAspectRatio);
            mOutputImage = Bitmap.createScaledBitmap(mSourceImage, pW, pH, false);
        }

        canvas.drawBitmap(mOutputImage, getImageDrawX(), getImageDrawY(), null);

        // a rekurziv invalidate annyira nem jo, de ahoz hogy a width=wrap_content megkapjuk a view szelesseget
        // a view layout meret felepitese utan a szulo szelesseget fogjuk hasznalni
        // ahoz pedig kell az invalidate.
        invalidate();
    }


    @Override
    public void onScrollChanged() {
        getLocationInWindow(mViewLocation);
        invalidate();
    }


}
