package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Dark Sky "daily" block: its data points, oldest first.
 */
public class Daily implements Serializable {

    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
