package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.MvpView;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.AppSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;

public interface RadarView extends MvpView, RadarTypeListener {
    void onSettingsLoaded(AppSettings settings);
    void onAddressLoaded(Address address);
    /**
     * The argument is the output of RadarUtils.buildHtml, which need not be a URL.
     */
    void showRadarPage(String url);
}
