/*
 * On each broadcast it receives, starts NotificationService when the KEY_NOTIFICATION_ONGOING
 * preference is true, and does nothing otherwise. Any exception from the preference read or the
 * service start is logged and does not leave onReceive.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                context.startService(new Intent(context, NotificationService.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
