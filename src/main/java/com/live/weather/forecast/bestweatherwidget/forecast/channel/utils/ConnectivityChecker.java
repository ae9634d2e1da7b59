package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.content.Context;

import com.utility.UtilsLib;

/**
 * Answers whether the device has a connected network, for a context kept from construction.
 */
public class ConnectivityChecker {
    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return UtilsLib.isNetworkConnect(context);
    }
}
