/*
 * Callback that receives the RadarType whose menu item was tapped; RadarMenuView implements it.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.menu;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;

public interface RadarSelectListener {
    void onRadarTypeSelected(RadarType radarType);
}
