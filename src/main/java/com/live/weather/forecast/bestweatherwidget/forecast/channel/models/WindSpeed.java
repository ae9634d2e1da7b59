/*
 * Enumerates wind-speed units, each carrying its text. AppSettings uses Kmh.toString(), the
 * constant name "Kmh", as its default.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models;

import android.content.Context;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {

    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts"),;


    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(final String text) {
        this.value = text;
    }

    /**
     * Adds names in declaration order (Mph, Kmh, Ms, Knot, Fts), so list index 1 matches Kmh.
     */
    public static List<String> getList(Context context) {
        List<String> lst = new ArrayList<>();
        for (WindSpeed item : WindSpeed.values()) {
            lst.add(AppUtils.getDisplayName(context, item));
        }
        return lst;
    }

}
