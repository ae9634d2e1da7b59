/*
 * One callback with an empty default; an implementer overrides it only if needed.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.hourly;

/**
 * Registered with WeatherAdHolder.hourlyWeatherListeners.
 */
public interface HourlyWeatherListener {
    default void onHourlyWeatherUpdated() {
    }
}
