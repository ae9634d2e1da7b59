/*
 * Supplies the hourly forecast list's adapter: every binding request gets a new
 * HourlyWidgetFactory built from its intent.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyWidgetFactory(this, intent);
    }
}
