/*
 * Receives network outcomes labeled by RequestType; every caller in these files reports failures
 * with code -101.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

public interface WeatherListener {
    void onSuccess(RequestType type, final String result, String tag);

    void onError(RequestType type, final int errorCode, final String error);
}
