/*
 * Serializable search result set: a key string and a list of entities that stays null until
 * assigned.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {

    public String key = "";
    public List<SearchAddressEntity> results;
}
