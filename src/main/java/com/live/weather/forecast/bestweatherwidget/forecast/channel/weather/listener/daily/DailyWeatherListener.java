package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.daily;

/**
 * Registered with WeatherAdHolder.dailyWeatherListeners. The method has an empty default, so an
 * implementer overrides only what it uses.
 */
public interface DailyWeatherListener {
    default void onDailyWeatherUpdated() {
    }
}
