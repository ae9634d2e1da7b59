package com.live.weather.forecast.bestweatherwidget.forecast.channel.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.e.f;

/**
 * Chart value label: the value is rounded to a whole number, with a degree-like mark appended only
 * on API 21 and above.
 */
public class SuperscriptValueFormatter implements f {

    private Context context;

    public SuperscriptValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String a(float value, i entry, int dataSetIndex, com.github.mikephil.charting.j.i viewPortHandler) {

        StringBuilder builder = new StringBuilder();
        // Math.round rounds halves up, e.g. 21.5 becomes "22" and -2.5 becomes "-2".
        builder.append(Math.round(value));

        if (Build.VERSION.SDK_INT >= 21) builder.append("ᵒ");

        return builder.toString().trim();
    }
}
