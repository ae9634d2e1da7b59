// Stand-in for MPAndroidChart 3.0.x AxisBase: the settings an axis shares. A minimum or maximum
// set here replaces the one taken from the data when the stand-in LineChart scales its lines.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected int mLabelCount = 6;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /** The minimum set by setAxisMinimum, else the data's. */
    public float getAxisMinimum(float dataMin) {
        return mCustomAxisMin ? mAxisMinimum : dataMin;
    }

    /** The maximum set by setAxisMaximum, else the data's. */
    public float getAxisMaximum(float dataMax) {
        return mCustomAxisMax ? mAxisMaximum : dataMax;
    }
}
