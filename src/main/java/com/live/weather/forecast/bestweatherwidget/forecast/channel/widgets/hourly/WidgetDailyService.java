package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the daily forecast list. Each binding gets a new DailyRemoteViewsFactory built from its
 * intent.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyRemoteViewsFactory(this, intent);
    }
}
