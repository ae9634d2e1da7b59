/*
 * Hands the transparent widget's collection a new DailyViewsFactory built from the service and the
 * incoming intent.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyViewsFactory(this, intent);
    }
}
