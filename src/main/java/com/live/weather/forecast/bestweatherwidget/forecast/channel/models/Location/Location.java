/*
 * Immutable once built: lat and lng are set only by the constructor and only read afterwards;
 * nothing checks that they fall within valid degree ranges.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location;

import java.io.Serializable;

/**
 * Google geocode "geometry.location": latitude and longitude in degrees.
 */
public class Location implements Serializable {

    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
