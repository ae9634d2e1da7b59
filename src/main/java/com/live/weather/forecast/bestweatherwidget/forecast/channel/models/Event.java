/*
 * Enum with the single constant WEATHER_NEWS_STATUS_CHANGED and no other members.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
