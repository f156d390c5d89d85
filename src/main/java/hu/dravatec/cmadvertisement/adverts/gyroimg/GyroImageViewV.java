/*
 * Shows a bitmap at the full width of a vertical scroll view and scrolls it up and down as the
 * device tilts. onSensorChanged integrates rotation speed into gyroY, clamped to -1..1, and
 * setScroll turns that value into a vertical scroll position. Layout changes reapply the same
 * mapping. Without a gyroscope, touches scroll as in any ScrollView and a one-time animation
 * sweeps over the image on the first draw. A click listener set before attachment is handed to the
 * inner ImageView.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class GyroImageViewV extends ScrollView implements SensorEventListener, GyroParentHandler {
    private static final float GYRO_MULTI_X = 1.5f;
    private static final float GYRO_MULTI_Y = 2.5f;
    /**
     * Replaces any gap over one second between sensor events, so the first event or one after a
     * pause does not make the image jump.
     */
    private static final float MIN_TIME_STEP = 0.025f;

    private SensorManager mSensorManager;
    private float gyroX;
    private float gyroY;
    private float gyroZ;
    private Sensor mGyroscope;
    private long mLastTime = System.currentTimeMillis();
    private List<ViewGroup> mParents = new ArrayList<>();
    private View.OnClickListener mOnClickListener;
    private ImageView mImageView;
    private boolean mFirstVisible = true;
    /**
     * Cached feature check: -1 unknown, 1 present, 0 absent.
     */
    private int mHasGyroscope = -1;

    public GyroImageViewV(Context context, Bitmap bitmap) {
        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);

        mSensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // Null when the feature or a default gyroscope is missing, in which case startSensor
        // registers nothing.
        if (hasGyroscope()) mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        mImageView = new ImageView(getContext());
        // adjustViewBounds makes the height follow the bitmap's aspect at the container's width,
        // so the image is taller than the view and can scroll.
        mImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mImageView.setImageBitmap(bitmap);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setAdjustViewBounds(true);
        addView(mImageView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs once the view has a height, so the image starts at the vertical middle (gyroY 0)
        // rather than at the top.
        if (t != b && changed) {
            setScroll();
        }
    }

    private boolean hasGyroscope() {
        if (mHasGyroscope == -1) {
            mHasGyroscope = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ? 1 : 0;
        }

        return mHasGyroscope == 1;
    }

    private void startSensor() {
        System.out.println("startSensor()");
        if (mGyroscope != null) {
            mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private void stopSensor() {
        System.out.println("stopSensor()");
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (hasGyroscope()) {
            startSensor();
        }

        if(mOnClickListener != null){
            // Forwarded only on attach, so the listener must be set before the view joins a
            // window.
            mImageView.setOnClickListener(mOnClickListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (hasGyroscope()) {
            // Consumes touches that reach this method, so a drag cannot scroll while the gyroscope
            // drives the position.
            return true;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFirstVisible && !hasGyroscope()) {
            mFirstVisible = false;
            animateScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (hasGyroscope()) {
            stopSensor();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In landscape the two rotation axes swap and invert
        int n = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        int xEventIdx = n^1; int yEventIdx = n;

        // In portrait, pitch comes from index 1 and roll from index 0; landscape swaps them and
        // flips both signs.
        float pitch = event.values[xEventIdx];
        float roll = event.values[yEventIdx];
        if (n != 0) {
            pitch = pitch * -1.0f;
            roll = roll * -1.0f;
        }

        long curTime = System.currentTimeMillis();
        float dt = ((float)(curTime - mLastTime))/1000.0f;
        mLastTime = curTime;

        if (dt > 1.0f) dt = MIN_TIME_STEP;

        gyroX += pitch*dt*GYRO_MULTI_X;
        if (gyroX > 1.0f) gyroX = 1.0f;
        else if (gyroX < -1.0f) gyroX = -1.0f;

        // Roll drives the vertical position with a larger gain than pitch: turning at 1 rad/s for
        // 0.2 s adds 0.5 to gyroY.
        gyroY += roll*dt*GYRO_MULTI_Y;
        if (gyroY > 1.0f) gyroY = 1.0f;
        else if (gyroY < -1.0f) gyroY = -1.0f;

        setScroll();
    }

    private void setScroll() {
        // Pixels by which the image extends below the view; zero returns early.
        int maxScroll = mImageView.getMeasuredHeight() - getMeasuredHeight();

        if (maxScroll == 0) {
            return;
        }

        // gyroY 1 scrolls to the top, -1 to the bottom and 0 to the middle. Example: maxScroll 600
        // and gyroY -0.5 give (0.5+1)/2 × 600 = 450.
        float percentageScrolled = ((gyroY * -1 + 1)/2) * maxScroll;
        scrollTo(0,(int)percentageScrolled);
    }

    private void animateScroll() {
        // Sweeps gyroY through middle, top, middle, bottom and middle over one second, after half
        // a second's delay.
        ValueAnimator animation = ValueAnimator.ofFloat(0, 1, 0, -1, 0);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                gyroX = (float)animation.getAnimatedValue();
                gyroY = (float)animation.getAnimatedValue();
                setScroll();
            }
        });
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(1000).setStartDelay(500);
        animation.start();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void addParent(ViewGroup parent) {
        mParents.add(parent);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Only stored here; onAttachedToWindow hands it to the image view.
        mOnClickListener = listener;
    }
}
