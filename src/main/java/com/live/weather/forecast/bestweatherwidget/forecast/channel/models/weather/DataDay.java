package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather;

/**
 * One Dark Sky daily data point: the fields of Currently, with the day's extremes. sunriseTime and
 * sunsetTime are in epoch seconds; moonPhase (0 new moon to 1) is kept as the JSON text.
 */
public class DataDay extends Currently {

    private double temperatureMax;
    private double temperatureMin;
    private double apparentTemperatureMax;
    private double ozone;
    private long sunriseTime;
    private long sunsetTime;
    private String moonPhase;

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getOzone() {
        return ozone;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }
}
