/*
 * Holds one step's request code, label text and icon resource id in public mutable fields filled
 * by the constructor.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

public class GuideStep {

    public int requestCode;
    public int iconResId;
    public String label;

    public GuideStep(int requestCode, String label, int iconResId) {

        this.requestCode = requestCode;
        this.iconResId = iconResId;
        this.label = label;
    }
}
