package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.DailyViewsFactory;

/**
 * Serves the daily forecast list. Each binding gets a new DailyViewsFactory built from its
 * intent.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyViewsFactory(this, intent);
    }
}
