/*
 * Two callbacks, each with an empty default, so an implementer overrides only what it uses.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.current;

/**
 * Registered with WeatherAdHolder.currentWeatherListeners.
 */
public interface CurrentWeatherListener {
    default void onCurrentWeatherUpdated() {
    }

    default void onDataReloaded() {
    }
}
