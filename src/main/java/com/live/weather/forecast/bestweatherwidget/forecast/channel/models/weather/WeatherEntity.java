package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * The Dark Sky forecast for one place: timezone is a zone id and offset its UTC offset in hours
 * as text (e.g. "5.5"). updatedTime (epoch ms) and addressFormatted are the app's own, set when
 * the forecast is fetched.
 */
public class WeatherEntity implements Serializable {

    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
