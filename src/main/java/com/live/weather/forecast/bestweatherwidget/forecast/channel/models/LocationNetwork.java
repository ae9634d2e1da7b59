/*
 * Read-only: with no constructor or setters, the fields hold only what a deserializer writes by
 * name, so a field the answer lacks reads as null, or 0.0 for the coordinates.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models;

import java.io.Serializable;

/**
 * The ipfind answer for the caller's address.
 */
public class LocationNetwork implements Serializable {

    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
