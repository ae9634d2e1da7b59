package com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.utility.DebugLog;

/**
 * Runs on each time tick. All the work is in AppUtils.refreshWidgets.
 */
public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        AppUtils.refreshWidgets(context);
    }
}
