/*
 * Draws a bitmap scaled to fill its parent along one axis and slides it along the other,
 * overflowing axis, so the hidden part can be brought into view. The axis is horizontal when the
 * image's width-to-height ratio is at least the parent's, and vertical otherwise. With a
 * gyroscope, onSensorChanged integrates rotation speed into gyroX and gyroY in the range -1 to 1.
 * onDraw maps those values to a drawing offset on every frame and calls invalidate to keep
 * redrawing. Without a gyroscope, finger drags and a one-time swing animation set the touch
 * offsets instead, and the touch handling also fires the click listener directly.
 */
package hu.dravatec.cmadvertisement.adverts.gyroimg;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class GyroImageView extends View implements SensorEventListener {
    private static final float GYRO_MULTI_X = 1.5f;
    private static final float GYRO_MULTI_Y = 2.5f;
    /**
     * Used in place of any gap over one second between sensor events, so the first event or one
     * after a long pause adds only a small rotation instead of a jump.
     */
    private static final float MIN_TIME_STEP = 0.025f;
    /**
     * A touch counts as a click only if it moves less than this many pixels on both axes between
     * down and up.
     */
    private static final int CLICK_THRESHHOLD = 20;

    private float mImageAspectRatio = 1.0f;
    private Bitmap mSourceImage;
    /**
     * The source is scaled to the parent once, on the first draw that has a parent; later size
     * changes of the parent do not rescale it.
     */
    private Bitmap mOutputImage;
    /**
     * Integrated tilt, clamped to -1..1: 1 shows the left or top edge of the image, -1 the right
     * or bottom edge, and 0 centers it.
     */
    private float gyroX;
    private float gyroY;
    private float gyroZ;
    private int mGyroTransitionX = 0;
    private int mGyroTransitionY = 0;
    /**
     * Offsets from finger drags or the start animation; they are added to the gyroscope offset and
     * clamped when drawn.
     */
    private int mTouchTransitionX = 0;
    private int mTouchTransitionY = 0;
    private int[] mContainerSize;
    private SensorManager mSensorManager;
    private float mMoveOldX;
    private float mMoveOldY;
    /**
     * Ancestors asked not to intercept touches during a drag, so a scrolling container does not
     * take over the gesture.
     */
    private List<ViewGroup> mParents = new ArrayList<>();
    private View.OnClickListener mOnClickListener;
    private float mMoveStartX;
    private float mMoveStartY;
    private long mLastTime = System.currentTimeMillis();
    private boolean mFirstVisible = true;
    /**
     * Cached feature check: -1 means not yet looked up, 1 present, 0 absent.
     */
    private int mHasGyroscope = -1;

    public GyroImageView(Context context, Bitmap bitmap) {
        super(context);
        mSourceImage = bitmap;

        if (bitmap != null) {
            mImageAspectRatio = (float)bitmap.getWidth() / bitmap.getHeight();
        }

        mSensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (hasGyroscope()) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }

        mContainerSize = new int[]{((ViewGroup)getParent()).getMeasuredWidth(), ((ViewGroup)getParent()).getMeasuredHeight()};
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (hasGyroscope()) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a gyroscope, tilt alone moves the image and a touch only clicks, as any view's.
        if (hasGyroscope()) {
            return super.onTouchEvent(event);
        }

        // Without a gyroscope, a drag moves the image, so every registered ancestor is told not to
        // intercept the gesture.
        for (ViewGroup parent : mParents) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMoveStartX = event.getX();
                mMoveStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = x - mMoveOldX;
                float deltaY = y - mMoveOldY;

                // Accumulates the movement since the previous event; getImageDrawX and
                // getImageDrawY clamp the result and write it back.
                mTouchTransitionX += deltaX * 1.0f;
                mTouchTransitionY += deltaY * 1.0f;
                break;
            case MotionEvent.ACTION_UP:
                if (mOnClickListener != null && isClick(mMoveStartX, mMoveStartY, event.getX(), event.getY())) {
                    mOnClickListener.onClick(this);
                }
                break;
        }

        // Stored after every action, including down, so the first move's delta is measured from
        // the down point.
        mMoveOldX = x;
        mMoveOldY = y;

        return true;
    }

    private boolean isClick(float startX, float startY, float endX, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);

        // Example: down at (100,100) and up at (115,90) give differences of 15 and 10, which is a
        // click; up at (120,100) gives 20, which is not.
        return !(differenceX >= CLICK_THRESHHOLD || differenceY >= CLICK_THRESHHOLD);

    }

    private boolean hasGyroscope() {
        if (mHasGyroscope == -1) {
            mHasGyroscope = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ? 1 : 0;
        }

        return mHasGyroscope == 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSourceImage == null) {
            return;
        }

        if (getParent() != null) {
            ViewGroup parent = (ViewGroup)getParent();

            if (mOutputImage == null) {
                int height, width;
                // Scales to the parent's height when the image is relatively wider, otherwise to
                // its width. Example: a 2000x1000 image (ratio 2.0) in a 400x400 parent becomes
                // 800x400.
                if (isHorizontalScrollable()) {
                    height = parent.getMeasuredHeight();
                    width = (int)(height * mImageAspectRatio);
                } else {
                    width = parent.getMeasuredWidth();
                    height = (int)(width / mImageAspectRatio);
                }

                mOutputImage = Bitmap.createScaledBitmap(mSourceImage, width, height, false);
            }

            canvas.drawBitmap(mOutputImage, getImageDrawX(parent), getImageDrawY(parent), null);

            if (mFirstVisible && !hasGyroscope()) {
                mFirstVisible = false;
                animateScroll();
            }

            // Requests the next frame every time, because the sensor callback and the animator
            // only change fields and never invalidate the view.
            invalidate();
        }
    }

    private void animateScroll() {
        // Swings the touch offset out to 300, back, to -300 and back again over one second after
        // half a second's delay; each frame clamps the value to the image's overflow.
        ValueAnimator animation = ValueAnimator.ofInt(0, 300, 0, -300, 0);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mTouchTransitionX = (Integer)animation.getAnimatedValue();
                // Both axes get the same value; only the overflowing axis reads its offset.
                mTouchTransitionY = (Integer)animation.getAnimatedValue();
            }
        });
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(1000).setStartDelay(500);
        animation.start();
    }

    private int getImageDrawX(ViewGroup parent) {
        // The centered position; it is negative when the scaled image is wider than the parent.
        int normal = (parent.getMeasuredWidth() - mOutputImage.getWidth())/2;

        if (!isHorizontalScrollable()) {
            return normal;
        }

        int end = normal * -1;
        // Maps gyroX linearly from -1..1 onto normal..end. Example: for a 400-wide parent and an
        // 800-wide image, normal is -200 and end is 200. gyroX 0 gives 0 and a draw x of -200
        // (centered), 1 gives x 0 (left edge), and -1 gives x -400 (right edge).
        mGyroTransitionX = (int)(normal + (end - normal) * ((gyroX + 1)/2));

        // Clamps the combined offset to normal..end so no gap opens beside the image.
        int newTouchTransition = Math.min(end, Math.max(normal, mGyroTransitionX + mTouchTransitionX));

        if (!hasGyroscope()) {
            // Writing back the clamped value stops drag offsets from growing past an edge, so
            // dragging back responds at once.
            mTouchTransitionX = newTouchTransition;
        }

        return normal + newTouchTransition;
    }

    private int getImageDrawY(ViewGroup parent) {
        int normal = (parent.getMeasuredHeight() - mOutputImage.getHeight())/2;

        if (isHorizontalScrollable()) {
            return normal;
        }

        int end = normal * -1;
        // Same mapping as getImageDrawX, using gyroY and the parent's height.
        mGyroTransitionY = (int)(normal + (end - normal) * ((gyroY + 1)/2));

        int newTouchTransition = Math.min(end, Math.max(normal, mGyroTransitionY + mTouchTransitionY));

        if (!hasGyroscope()) {
            mTouchTransitionY = newTouchTransition;
        }

        return normal + newTouchTransition;
    }

    private boolean isHorizontalScrollable() {
        final float parentAspectRatio = getParentAspectRatio();

        // A tie counts as horizontal, matching the scaling choice in onDraw.
        return (mImageAspectRatio >= parentAspectRatio);
    }

    private float getParentAspectRatio() {
        if (getParent() == null) {
            return 1.0f;
        }

        ViewGroup parent = (ViewGroup) getParent();
        int width = parent.getMeasuredWidth();
        int height = parent.getMeasuredHeight();

        return (float)width / height;
    }

    public void addParent(ViewGroup parent) {
        mParents.add(parent);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In landscape the two rotation axes swap and invert
        int n = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        // In portrait, pitch is read from index 1 and roll from index 0; landscape swaps the
        // indexes.
        int xEventIdx = n^1; int yEventIdx = n;

        float pitch = event.values[xEventIdx];
        float roll = event.values[yEventIdx];
        if (n != 0) {
            pitch = pitch * -1.0f;
            roll = roll * -1.0f;
        }

        long curTime = System.currentTimeMillis();
        // Seconds since the previous event, or since construction for the first event.
        float dt = ((float)(curTime - mLastTime))/1000.0f;
        mLastTime = curTime;

        if (dt > 1.0f) dt = MIN_TIME_STEP;

        // Rotation speed times elapsed time gives an angle step, which is scaled and clamped.
        // Example: turning at 1 rad/s for 0.2 s adds 0.3 to gyroX.
        gyroX += pitch*dt*GYRO_MULTI_X;
        if (gyroX > 1.0f) gyroX = 1.0f;
        else if (gyroX < -1.0f) gyroX = -1.0f;

        gyroY += roll*dt*GYRO_MULTI_Y;
        if (gyroY > 1.0f) gyroY = 1.0f;
        else if (gyroY < -1.0f) gyroY = -1.0f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
        // Also registering with the base View lets super.onTouchEvent fire clicks when a gyroscope
        // is present.
        super.setOnClickListener(listener);
    }
}
