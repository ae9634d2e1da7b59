/*
 * Turns chart values into label text: the value rounded to a whole number, followed by a raised
 * "o" degree sign on Lollipop and later.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class SuperscriptValueFormatter implements IValueFormatter {

    private Context context;

    public SuperscriptValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        StringBuilder builder = new StringBuilder();
        // Math.round rounds halves upward, so 21.5 becomes 22 and -3.5 becomes -3.
        builder.append(Math.round(value));

        // Below Lollipop the label is the bare number, for example "22".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.append("ᵒ");

        return builder.toString().trim();
    }
}
