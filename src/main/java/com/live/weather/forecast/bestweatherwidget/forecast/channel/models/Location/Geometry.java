package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location;

import java.io.Serializable;

/**
 * Google geocode "geometry". Only its location is kept.
 */
public class Geometry implements Serializable {

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
