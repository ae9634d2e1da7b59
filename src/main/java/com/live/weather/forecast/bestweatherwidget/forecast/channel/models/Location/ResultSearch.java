package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Google geocode answer. Each result reads as an Address (formatted_address, geometry).
 * results is null when the answer has none.
 */
public class ResultSearch implements Serializable {

    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
