// Stand-in for MPAndroidChart 3.0.x Entry: one point of a data set (attached data is not kept).
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
