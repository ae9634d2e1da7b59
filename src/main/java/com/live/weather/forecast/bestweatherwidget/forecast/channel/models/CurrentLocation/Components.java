/*
 * Plain holder for one address component: a long name, a short name and its type strings.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
