/*
 * Broadcast receiver that starts GetDataService when the screen turns on, but only if weather news
 * is allowed and overlay permission is granted.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        // Comparing only after the null check means a missing action is ignored rather than
        // throwing, as is any action other than screen-on.
        if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
            startNewsService(context);
        }
    }


    /**
     * canShowWeatherNews is called twice, once for the log and once in the check. The overlay
     * permission check runs only if the second call passes.
     */
    public void startNewsService(Context context) {

        DebugLog.loge("can Show Weather News: " + WeatherNewsSettings.canShowWeatherNews(context));

        if (WeatherNewsSettings.canShowWeatherNews(context) && RuntimePermissions.checkOverlayPermission(context)) {
            try {
                Intent intent = new Intent(context, GetDataService.class);
                // Adds the new-task flag to the intent. Any exception from startService is only
                // printed, so the receiver never fails on it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
