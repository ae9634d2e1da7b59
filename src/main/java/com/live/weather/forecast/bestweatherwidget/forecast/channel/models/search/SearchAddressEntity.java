/*
 * Serializable search hit with an address name, a country name and coordinates defaulting to zero.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {

    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
