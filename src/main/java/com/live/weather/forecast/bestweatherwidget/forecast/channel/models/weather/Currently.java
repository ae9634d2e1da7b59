/*
 * DataDay and DataHour extend this class, so hourly and daily points share these fields and
 * getters; the list adapter reads icon, summary, precipitation chance and type through them. There
 * are no setters, so values come only from what fills the fields by name.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * Dark Sky "currently" data point, in US units: °F, mph, inches, hPa. time is in epoch seconds;
 * humidity and cloudCover are fractions; precipProbability is kept as the JSON text.
 */
public class Currently implements Serializable {

    /**
     * Epoch seconds; the list adapter multiplies by 1000 to get milliseconds.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double precipIntensity;
    /**
     * Text, so callers parse it: the list adapter reads a null or unparseable value as 0%.
     */
    private String precipProbability;
    /**
     * May be null when nothing falls; any value other than snow gets the rain icon in list rows.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
