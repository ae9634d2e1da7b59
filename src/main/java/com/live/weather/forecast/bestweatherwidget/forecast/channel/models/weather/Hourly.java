package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Dark Sky "hourly" block: its data points, oldest first.
 */
public class Hourly implements Serializable {

    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
