// Stand-in for MPAndroidChart 3.0.x AxisBase: the settings an axis shares. A minimum or maximum
// set here replaces the one taken from the data when the stand-in LineChart scales its lines; the
// stand-in draws no axis, so the grid, line and label settings change nothing.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private Float mAxisMinimum;
    private Float mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setLabelCount(int count) {
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    /** The minimum set by setAxisMinimum, else the data's. */
    public float getAxisMinimum(float dataMin) {
        return mAxisMinimum != null ? mAxisMinimum : dataMin;
    }

    /** The maximum set by setAxisMaximum, else the data's. */
    public float getAxisMaximum(float dataMax) {
        return mAxisMaximum != null ? mAxisMaximum : dataMax;
    }
}
