// Stand-in for MPAndroidChart 3.0.x LineChart: a view that keeps the LineData it is given and draws
// each data set's line through its entries, scaled into the view (x over the entries' range, y over
// the left axis's range: its minimum/maximum if set, else the data's), with the fill, circles and
// the value labels its IValueFormatter returns. Axes, legend and description are not drawn, and it
// takes no touch input, so the touch setters change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private boolean mDrawGridBackground = false;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /** Redraws with the data's current entries. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    /**
     * The library switches touch handling on or off here, but this stub takes no touch input, so
     * these setters ignore their argument.
     */
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDragDecelerationEnabled(boolean enabled) { }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        // Room for the labels above the points and half a line width below them; at the sides the
        // library's 15 dp minimum offset, or half the widest label, so that each label stands whole.
        float top = 0f, bottom = 0f, side = dp(15f);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            top = Math.max(top, dp(set.getValueTextSize()) + dp(8f));
            bottom = Math.max(bottom, dp(set.getLineWidth()));
            mPaint.setTextSize(dp(set.getValueTextSize()));
            for (int j = 0; j < set.getEntryCount(); j++) {
                side = Math.max(side, mPaint.measureText(label(set, set.getEntryForIndex(j), i)) / 2f);
            }
        }
        RectF content = mViewPortHandler.getContentRect();
        content.set(getPaddingLeft() + side, getPaddingTop() + top,
                getWidth() - getPaddingRight() - side, getHeight() - getPaddingBottom() - bottom);
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        // With no minimum or maximum set, the data's own extremes are used, so the highest and
        // lowest points sit on the content edges; the library also pads the range by the axis's
        // top and bottom space, 10% each by default.
        yMin = mAxisLeft.getAxisMinimum(yMin);
        yMax = mAxisLeft.getAxisMaximum(yMax);
        float xRange = xMax - xMin, yRange = yMax - yMin;

        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            int count = set.getEntryCount();
            float[] px = new float[count], py = new float[count];
            Path line = new Path();
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                px[j] = xRange == 0f ? content.centerX() : content.left + (e.getX() - xMin) / xRange * content.width();
                py[j] = yRange == 0f ? content.centerY() : content.bottom - (e.getY() - yMin) / yRange * content.height();
                if (j == 0) line.moveTo(px[j], py[j]);
                else line.lineTo(px[j], py[j]);
            }
            if (count == 0) continue;

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                // The fill always closes at the content bottom; the library's default fill
                // formatter closes it at zero when the axis range crosses zero.
                fill.lineTo(px[count - 1], content.bottom);
                fill.lineTo(px[0], content.bottom);
                fill.close();
                canvas.save();
                canvas.clipPath(fill);
                if (set.getFillDrawable() != null) {
                    set.getFillDrawable().setBounds((int) content.left, (int) content.top,
                            (int) content.right, (int) content.bottom);
                    set.getFillDrawable().draw(canvas);
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getFillColor());
                    mPaint.setAlpha(set.getFillAlpha());
                    canvas.drawRect(content, mPaint);
                }
                canvas.restore();
            }

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(dp(set.getValueTextSize()));
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int j = 0; j < count; j++) {
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getColor());
                    // This draws a solid 4 dp dot in the line's colour, where the library uses the
                    // set's circle radius and circle colours and draws a hole.
                    canvas.drawCircle(px[j], py[j], dp(4f), mPaint);
                }
                mPaint.setColor(set.getValueTextColor());
                canvas.drawText(label(set, set.getEntryForIndex(j), i), px[j], py[j] - dp(6f), mPaint);
            }
        }
    }

    private String label(ILineDataSet set, Entry e, int dataSetIndex) {
        // With no formatter set, this prints the raw float, so 3f becomes "3.0"; the library's
        // data set gives a default formatter here, never null.
        return set.getValueFormatter() == null ? String.valueOf(e.getY())
                : set.getValueFormatter().getFormattedValue(e.getY(), e, dataSetIndex, mViewPortHandler);
    }
}
