/*
 * One callback with an empty default, overridden only where needed.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.alert;

/**
 * Registered with WeatherAdHolder.alertListeners.
 */
public interface AlertListener {
    default void onAlertsUpdated() {
    }
}
