/*
 * A single callback for passing on a chosen RadarType, received by RadarActivity through
 * RadarView.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;

public interface RadarTypeListener {

    void onRadarTypeSelected(RadarType type);
}
