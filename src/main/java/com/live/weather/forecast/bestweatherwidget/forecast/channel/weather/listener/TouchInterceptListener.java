package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener;

import android.view.View;

/**
 * A tap on one of the host's buttons inside a page (the lock screen's share, rate, settings,
 * camera and Done). The host tells them apart by the view's id.
 */
public interface TouchInterceptListener {
    void onViewAction(View view, boolean closeScreen);
}
