/*
 * Enumerates pressure units, each carrying its unit text, and builds a display list of them.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models;

import android.content.Context;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {

    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar"),;


    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(final String text) {
        this.value = text;
    }

    /**
     * Adds names in declaration order (mmHg, inHg, hPa, mbar), so a list index equals ordinal().
     * For example, index 2 is hPa.
     */
    public static List<String> getList(Context context) {
        List<String> lst = new ArrayList<>();
        for (Pressure item : Pressure.values()) {
            lst.add(AppUtils.getDisplayName(context, item));
        }
        return lst;
    }

}
