/*
 * Holds a temperature unit string and a wind-speed unit string. Both are always overwritten by the
 * constructor's arguments.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
