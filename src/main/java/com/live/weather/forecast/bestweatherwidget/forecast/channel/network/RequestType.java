/*
 * Labels network requests for listeners; WeatherFetcher also builds Volley tags from these names.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

public enum RequestType {
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER
}
