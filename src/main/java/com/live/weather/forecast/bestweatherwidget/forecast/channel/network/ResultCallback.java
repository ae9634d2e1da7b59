/*
 * Callback given to VolleyRequestHelper, receiving a success flag and the result object.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

public interface ResultCallback {
    public void onResult(boolean success, Object object);
}
