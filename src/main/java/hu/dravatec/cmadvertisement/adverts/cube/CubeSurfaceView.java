/*
 * Renders a textured Cube with OpenGL ES 1.x, acting as its own renderer, and lets the user drag
 * to rotate it. Touch handling and animators on the UI thread write the xrot and yrot angles.
 * onDrawFrame on the GL thread clamps xrot, applies both rotations and draws. One animator swings
 * the cube once after the surface is created, and others snap it to the nearest face when the
 * finger lifts. A release near the touch-down point counts as a tap and opens the URL, and
 * onMeasure fits the view to the requested aspect ratio.
 */
package hu.dravatec.cmadvertisement.adverts.cube;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import hu.dravatec.cmadvertisement.utils.CMALog;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CubeSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = "GLSurfaceView";

    /**
     * Tilt limit in degrees around the x axis, applied each frame in onDrawFrame.
     */
    private static final int MAX_ROT_X = 20;

    /**
     * Largest movement in pixels on each axis between down and up for the gesture to still count
     * as a tap.
     */
    private static final int CLICK_THRESHHOLD = 20;
    private Cube cube;
    /**
     * Angles in degrees: xrot follows vertical drags and yrot horizontal drags. They are written
     * on the UI thread and read on the GL thread.
     */
    private float xrot;
    private float yrot;
    /**
     * Previous touch position, the base for the move deltas.
     */
    private float oldX;
    private float oldY;
    /**
     * Touch-down position, compared with the release point in isClick.
     */
    private float startX;
    private float startY;
    private float ratio;
    private int backgroundColor;

    private ValueAnimator scrollToSideAnimatorY;
    private ValueAnimator scrollToSideAnimatorX;

    private Context context;

    /**
     * Camera distance along the negative z axis; the constructor moves it closer for wide ratios.
     */
    private float z = -3.5f;

    /**
     * Texture filter index passed to cube.draw on every frame.
     */
    private int filter = 0;
    private String url;

    private Point displaySize;

    /**
     * Ancestors told on every touch event not to intercept touches.
     */
    private List<ViewGroup> parents = new ArrayList<>();

    public CubeSurfaceView(Context context, List<String> list, int backgroundColor, float ratio) {
        super(context);
        setZOrderOnTop(false);
        // Media-overlay z-order, an RGBA 8888 config with a 16-bit depth buffer and a translucent
        // holder format let the transparent clear color show the content behind the surface.
        setZOrderMediaOverlay(true);

        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // setRenderer has to be called before the view is attached to a window, so it is done in
        // the constructor.
        this.setRenderer(this);
        this.requestFocus();
        this.setFocusableInTouchMode(true);
        this.context = context;
        this.backgroundColor = backgroundColor;
        this.ratio = ratio;

        // For ratios above 1, the distance shrinks by the square root of the ratio, so ratio 4
        // gives z = -3.5 / 2 = -1.75. Ratios of 1 or less keep -3.5.
        if (ratio > 1) {
            z /= Math.sqrt(ratio);
        }

        cube = new Cube(ratio);
        cube.setSideImages(list);

        displaySize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever the measure mode is, then shrinks one side to match the
        // ratio.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height of 0 falls back to the width, so the ratio division below is defined.
        if (height == 0) {
            height = width;
        }

        // Width 1000, height 1000 and ratio 2 give height 500. Width 1000, height 400 and ratio 2
        // fail the test (2 > 2.5 is false), so width becomes 800.
        if (ratio > (float) width / height) {
            height = (int) ((float) width / ratio);
        } else {
            width = (int) ((float) height * ratio);
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        CMALog.log(TAG, "onSurfaceCreated");

        gl.glDisable(GL10.GL_DITHER);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        /* Enables Smooth Shading. */
        gl.glShadeModel(GL10.GL_SMOOTH);

        /* Clear with the background color, fully transparent. */
        gl.glClearColor(this.getColorFloat(Color.red(backgroundColor)), this.getColorFloat(Color.green(backgroundColor)), this.getColorFloat(Color.blue(backgroundColor)), 0);

        /* Sets up depth buffer. */
        gl.glClearDepthf(1.0f);

        /* Enables depth testing.*/
        gl.glEnable(GL10.GL_DEPTH_TEST);

        /* Type of depth test to do. */
        gl.glDepthFunc(GL10.GL_LEQUAL);

        /* Fast perspective calculations. */
        gl.glDepthMask(true);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        gl.glEnable(GL10.GL_CULL_FACE);

        // Textures are loaded here on the GL thread while its context is current, and are loaded
        // again whenever the surface is recreated.
        cube.loadGLTexture(gl, context);

        // Swing the cube left and right once to hint that it can be rotated
        this.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Keyframes run from yrot to +25, to -25 and back over 1.5 s, starting 0.5 s after
                // surface creation. Posting puts the animator on the UI thread, and its updates
                // reach the drawing through yrot.
                scrollToSideAnimatorY = ValueAnimator.ofFloat(yrot, (yrot + 25), (yrot - 25), yrot);
                scrollToSideAnimatorY.setInterpolator(new DecelerateInterpolator());
                scrollToSideAnimatorY.setDuration(1500);
                scrollToSideAnimatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        yrot = (float) animation.getAnimatedValue();
                    }
                });
                scrollToSideAnimatorY.start();
            }
        }, 500);

    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Each frame clears, then rebuilds the modelview from identity: translate, clamp, rotate
        // around x, then rotate around y.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();

        // Disable lighting when drawing the Cube.
        gl.glDisable(GL10.GL_LIGHTING);

        // Translate -Z axis away from camera.
        gl.glTranslatef(0.0f, 0.0f, z);

        // Keep the cube at its original size.
        float scale = 1;
        gl.glScalef(scale, scale, scale);

        // The clamp runs at draw time, so a drag beyond 20 degrees is cut back on the next frame.
        if (xrot >= MAX_ROT_X) {
            xrot = MAX_ROT_X;
        } else if (xrot <= -MAX_ROT_X) {
            xrot = -MAX_ROT_X;
        }

        // Rotate around the axis starting with the x-axis.
        gl.glRotatef(xrot, 1.0f, 0.0f, 0.0f);

        // Rotate around the axis starting with the y-axis.
        gl.glRotatef(yrot, 0.0f, 1.0f, 0.0f);

        // Draw Cube.
        cube.draw(gl, filter);

        xrot += xspeed;
        yrot += yspeed;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {

        // A height of at least 1 keeps the aspect ratio w / h below from dividing by zero.
        if (h == 0)
            h = 1;
        gl.glViewport(0, 0, w, h);

        /* Select the projection matrix. */
        gl.glMatrixMode(GL10.GL_PROJECTION);

        /* Reset the projection matrix to identity. */
        gl.glLoadIdentity();

        /* Set up the perspective using the aspect ratio of the gl surface. */
        GLU.gluPerspective(gl, 45.0f, (float) w / h, 0.1f, 100.0f);

        /* Select the modelview matrix. */
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        /* Reset the modelview matrix to identity. */
        gl.glLoadIdentity();
    }

    /**
     * Degrees of rotation per pixel dragged: a 100-pixel horizontal drag turns the cube 20 degrees
     * around y.
     */
    private static final float TOUCH_SCALE_FACTOR = 0.2f;
    private float touchScale = TOUCH_SCALE_FACTOR;
    private float xspeed;
    private float yspeed;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Done for every action, including down, so scrolling ancestors do not take over the drag.
        if (parents != null) {
            for (ViewGroup parent : parents) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // A new touch cancels any running swing or snap animation, so it cannot overwrite
                // angles the finger now controls.
                if ((scrollToSideAnimatorY != null) && scrollToSideAnimatorY.isRunning()) {
                    scrollToSideAnimatorY.cancel();
                }

                if ((scrollToSideAnimatorX != null) && scrollToSideAnimatorX.isRunning()) {
                    scrollToSideAnimatorX.cancel();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Snap to the nearest side of the cube
                float x2 = Math.round(yrot / 90) * 90;
                float y2 = Math.round(xrot / 90) * 90;

                scrollToSideAnimatorY = ValueAnimator.ofFloat(yrot, x2);
                scrollToSideAnimatorY.setInterpolator(new DecelerateInterpolator());
                scrollToSideAnimatorY.setDuration(500);
                scrollToSideAnimatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        yrot = (float) animation.getAnimatedValue();
                    }
                });
                scrollToSideAnimatorY.start();

                scrollToSideAnimatorX = ValueAnimator.ofFloat(xrot, y2);
                scrollToSideAnimatorX.setInterpolator(new DecelerateInterpolator());
                scrollToSideAnimatorX.setDuration(500);
                scrollToSideAnimatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        xrot = (float) animation.getAnimatedValue();
                    }
                });
                scrollToSideAnimatorX.start();

                // A tap opens the URL while the snap animation is still running.
                if (isClick(startX, startY, event.getX(), event.getY())) {
                    onClick(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Vertical movement tilts the cube around x, and horizontal movement spins it
                // around y.
                float dx = x - oldX;
                float dy = y - oldY;
                xrot += dy * touchScale;
                yrot += dx * touchScale;
                break;
            default:
                break;
        }

        // Updated after every action, so the first move measures from the down point. Returning
        // true keeps the rest of the gesture coming to this view.
        oldX = x;
        oldY = y;
        return true;
    }

    private boolean isClick(float startX, float startY, float endX, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);

        // Both axes must move strictly less than the threshold: a move of (15, 19) is a tap, (20,
        // 0) is not.
        return differenceX < CLICK_THRESHHOLD && differenceY < CLICK_THRESHHOLD;
    }

    /**
     * CubeAdvertView calls this for its parent and each ViewGroup ancestor.
     */
    public void addParent(ViewGroup parent) {
        parents.add(parent);
    }

    private float getColorFloat(int color) {
        // Maps a 0–255 channel to GL's 0–1 range: 51 becomes 0.2.
        return (float) color / 255;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void onClick(View view) {
        // Without a URL a tap does nothing; otherwise it uses the context passed to the
        // constructor.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

}
