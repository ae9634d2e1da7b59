/*
 * Keeps the popup's preferences: an on/off switch, the date it was last shown, and how many times
 * the turn-off hint has been counted. canShowWeatherNews() combines the switch, the current hour
 * and a comparison with the stored date. The dialog's show() writes that date and increases the
 * count, which shouldShowTurnOffDescription() compares with 10. The switch and the date go through
 * SharedPreference, while the count goes through PreferenceHelper. A static field holds the screen
 * on/off receiver between the register and unregister calls.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Event;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsSettings {
    private static final String SHOW_WEATHER_NEWS_ENABLE = "com.utilitySHOW_WEATHER_NEWS_ENABLE";
    private static final String COUNT_TURN_OFF_DESCRIPTION = "com.utilityCOUNT_TURN_OFF_DESCRIPTION";
    private static final String FLAG_SHOW_WEATHER_NEWS = "com.utilityFLAG_SHOW_WEATHER_NEWS";

    /**
     * Holds only the most recently registered receiver; unregisterScreenStateReceiver() uses it.
     */
    private static ScreenStateReceiver screenStateReceiver;

    // Enabled, not before 5 o'clock and not yet shown today
    public static boolean canShowWeatherNews(Context context) {
        // At 04:59 the hour "04" parses to 4 and fails the check; from 05:00 it passes. After
        // saveShownDate() the stored date equals today's "dd/MM/yyyy" text until midnight.
        return SharedPreference.getBoolean(context, SHOW_WEATHER_NEWS_ENABLE, true)
                && Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH")) >= 5
                && !SharedPreference.getString(context, FLAG_SHOW_WEATHER_NEWS, "").equals(UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    public static void saveShownDate(Context context) {
        SharedPreference.setString(context, FLAG_SHOW_WEATHER_NEWS, UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    public static void increaseTurnOffDescriptionCount(Context context) {
        int count = PreferenceHelper.getInt(context, COUNT_TURN_OFF_DESCRIPTION, 0);
        // Stores the count after adding one, so the first show writes 1.
        PreferenceHelper.setInt(context, COUNT_TURN_OFF_DESCRIPTION, ++count);
    }

    public static boolean shouldShowTurnOffDescription(Context context) {
        int count = PreferenceHelper.getInt(context, COUNT_TURN_OFF_DESCRIPTION, 0);
        // After ten counted shows the value is 10 and the hint is hidden.
        return count < 10;
    }

    /**
     * Saves the setting and posts {@code Event.WEATHER_NEWS_STATUS_CHANGED}.
     *
     * @param context context
     * @param isEnable new value
     */
    public static void setWeatherNewsEnabled(Context context, boolean isEnable) {
        SharedPreference.setBoolean(context, SHOW_WEATHER_NEWS_ENABLE, isEnable);
        // Posted after saving, so subscribers that read the setting see the new value.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        // Defaults to true, the same default canShowWeatherNews() uses.
        return SharedPreference.getBoolean(context, SHOW_WEATHER_NEWS_ENABLE, true);
    }

    public static void registerScreenStateReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Each call makes a new receiver and replaces the field, so pair every call with an
            // unregister before registering again.
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void unregisterScreenStateReceiver(Context context) {
        try {
            if (screenStateReceiver != null) {
                // Must use the same context the receiver was registered with; any failure is
                // printed. Clearing the field makes a repeated call do nothing.
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
