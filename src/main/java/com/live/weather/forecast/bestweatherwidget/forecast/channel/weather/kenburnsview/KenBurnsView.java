package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that fills the view and slowly zooms in while it pans from one corner to the other,
 * then goes back, over and over (the Ken Burns effect).
 */
public class KenBurnsView extends ImageView {
    /** One way, in ms. */
    private static final long DURATION = 10000;
    /** How much larger than the view the image grows at the far end. */
    private static final float MAX_ZOOM = 0.2f;
    private final Matrix drawMatrix = new Matrix();
    private long startTime = -1;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int imageWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int imageHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        // t runs 0 to 1 and back to 0.
        float t = ((now - startTime) % (2 * DURATION)) / (float) DURATION;
        if (t > 1) {
            t = 2 - t;
        }
        // Scaled to cover the view, then zoomed by up to MAX_ZOOM; the spare width and height
        // are panned across.
        float scale = Math.max(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight)
                * (1 + MAX_ZOOM * t);
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate((getWidth() - imageWidth * scale) * t, (getHeight() - imageHeight * scale) * t);
        canvas.save();
        canvas.concat(drawMatrix);
        drawable.draw(canvas);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
