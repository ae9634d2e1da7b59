package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly;

/**
 * One cell of the hourly and daily widget lists. time is in epoch ms; temperatures are in °F.
 */
public class HourlyForecastItem {

    public String icon;
    public long time;
    public double temperature;
    public double temperatureMax;
    public double tempMin;
}
