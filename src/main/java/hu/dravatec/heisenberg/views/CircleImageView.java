package hu.dravatec.heisenberg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing itself; it masks whatever the View drew before this onDraw ran, leaving only the
 * circular area visible.
 */
public class CircleImageView extends View {

    public CircleImageView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = canvas.getWidth()/2;
        float centerY = canvas.getHeight()/2;
        float radius = Math.min(centerX, centerY);

        Path path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CCW);
        // The inverse fill covers everything outside the circle.
        path.setFillType(Path.FillType.INVERSE_WINDING);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // CLEAR over the area outside the circle keeps only the pixels already drawn inside it. The
        // view draws into its own layer, so the clearing stays within it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawPath(path, paint);
    }
}
