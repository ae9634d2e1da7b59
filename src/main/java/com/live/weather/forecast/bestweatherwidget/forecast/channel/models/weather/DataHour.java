package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather;

/**
 * One Dark Sky hourly data point: the fields of Currently, and the ozone.
 */
public class DataHour extends Currently {

    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
