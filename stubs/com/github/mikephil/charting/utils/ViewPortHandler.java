// Stand-in for MPAndroidChart 3.0.x ViewPortHandler: the chart's content area, where the stand-in
// LineChart draws its lines.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    protected RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
