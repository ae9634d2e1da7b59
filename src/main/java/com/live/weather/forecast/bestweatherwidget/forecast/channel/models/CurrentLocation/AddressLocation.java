package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One Google reverse-geocode result. address_components is null when the answer has none.
 */
public class AddressLocation implements Serializable {

    private String formatted_address;
    public ArrayList<Components> address_components;

    public String getFormatted_address() {
        return formatted_address;
    }
}
