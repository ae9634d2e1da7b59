/*
 * Builds and pushes the home-screen views for the 4x4 transparent weather widget of one widget id.
 * updateWidgetView gets the widget's stored address position from WidgetStateHelper and resolves
 * it to an address through WidgetAddressNavigator. It then fills in current conditions, local
 * clock, rain, wind and the hourly and daily lists from the saved weather. With no saved weather
 * it shows "--" placeholders and may start a refresh, and with no address it switches to
 * buildErrorViews. updateWidget only swaps the refresh icon and its spinner, based on the same
 * WidgetStateHelper loading flag. temperatureUnit, timeFormat and widgetNavigator come from
 * BaseWidgetProvider and are read on every build.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.SettingActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetAddressNavigator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * temperatureUnit, timeFormat and widgetNavigator are not declared in this class; they come from
 * BaseWidgetProvider.
 */
public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {

    /**
     * Returns this provider class itself, not a separate service type.
     */
    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * The first matching mode wins, checked in the order large, normal, compact, and the plain 4x4
     * layout is used when none matches. Both the partial and the full update build their
     * RemoteViews from this id, so they target the same view tree.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_transparent_4x4;
        if (isLargeMode(context))
            layout = R.layout.view_widget_transparent_4x4_note8;
        else if (isNormalMode(context))
            layout = R.layout.view_widget_transparent_4x4_s8;
        else if (isCompactMode(context))
            layout = R.layout.view_widget_transparent_4x4_hl;
        return layout;
    }

    /**
     * The new RemoteViews carries only two visibility changes. partiallyUpdateAppWidget merges
     * them into the views already shown, so the texts and intents set by updateWidgetView stay in
     * place.
     */
    @Override
    public void updateWidget(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateHelper.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and then kept on this provider instance for later
        // updates.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();
        // The stored position for this widget id selects which address the navigator returns. A
        // null address sends the update down the error path.
        int widgetAddressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, widgetAddressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // The layout built just above is dropped. The error views carry only the settings tap,
            // so none of the refresh or list intents set further down are wired in this case.
            remoteViews = buildErrorViews(context, appWidgetId);
        } else {
            String addressID = ApplicationModules.getAddressId(address);
            // Set only when this call itself starts a refresh for an address that has no saved
            // weather. Further down it forces the spinner to show.
            boolean isLoadingAfter = false;
            WeatherEntity savedWeather = widgetNavigator.getWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));
            if (savedWeather != null) {
                //set time
                int timeOffset = 0;
                try {
                    // The offset arrives as hours in text, so "5.5" becomes 5.5*60*60*1000 =
                    // 19,800,000 ms. A null or unparsable offset leaves timeOffset at 0, and the zone
                    // below still sets it.
                    try {
                        timeOffset = (int) (Float.parseFloat(savedWeather.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }
                    // For the device's own location, the device zone replaces the parsed offset.
                    // For example, a zone with a raw offset of 3,600,000 and DST savings of
                    // 3,600,000 gives 7,200,000 ms while daylight time is in effect.
                    if (address.isCurrentAddress) {
                        int deviceOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            deviceOffset += TimeZone.getDefault().getDSTSavings();
                        if (timeOffset != deviceOffset) {
                            timeOffset = deviceOffset;
                        }
                    } else {
                        // For any other address, the saved zone ID is used. TimeZone.getTimeZone
                        // returns GMT for an unknown ID, which gives 0. A null ID throws, and the
                        // outer catch then keeps whatever the parse produced.
                        TimeZone savedTimeZone = TimeZone.getTimeZone(savedWeather.getTimezone());
                        int cityOffset = savedTimeZone.getRawOffset();
                        if (savedTimeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            cityOffset += savedTimeZone.getDSTSavings();
                        if (timeOffset != cityOffset) {
                            timeOffset = cityOffset;
                        }
                    }

                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }

                remoteViews.setTextViewText(R.id.tv_widget_day, getDateLabel(context, savedWeather.getTimezone()));
                //set summary
                remoteViews.setTextViewText(R.id.tv_summary, AppUtils.formatSummary(savedWeather.getCurrently().getSummary(), context));

                // Humidity is stored as a fraction. For example, 0.63 becomes Math.round(63.0) =
                // 63, shown as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(savedWeather.getCurrently().getHumidity() * 100.0)).concat("%"));

                //set uvIndex
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, savedWeather.getCurrently().getUvIndex()));

                //set icon summary & moon phase
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(savedWeather.getCurrently().getSummary(), savedWeather.getCurrently().getIcon()));
                // Today's max, min and moon phase all read the first daily entry, so the daily
                // list must hold at least one item. The moon phase arrives as text and is parsed
                // to a double before the icon is chosen.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(savedWeather.getDaily().getData().get(0).getMoonPhase())));
                //set temp
                if (temperatureUnit.equals("C")) {
                    // Stored temperatures are treated as Fahrenheit: the other branch shows them
                    // unchanged, and this branch converts them. The raw value is rounded to whole
                    // degrees before conversion, and the converted result is rounded again.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(savedWeather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // The inner round already gives a whole number, so the outer one does not
                    // change it. For example, 71.6 shows as 72.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(savedWeather.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMin()))));

                }

                if (timeFormat.equals("12h")) {
                    // timeOffset is the offset in ms worked out above, or 0 if parsing failed.
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(timeOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }


                //Rain %
                StringBuilder sb = new StringBuilder();
                // The label in brackets appears only when the precipitation type is not "none".
                // With probability "0.45" the text reads "(label) 45%", and with no type it starts
                // with a space, as in " 45%". The int cast truncates, so "0.456" gives 45. A null
                // probability counts as "0", and a non-numeric one falls into the catch; both give
                // 0% after any label.
                if (!AppUtils.isPrecipTypeNone(context, savedWeather.getCurrently().getPrecipType())) {
                    sb.append("(");
                    sb.append(AppUtils.getPrecipTypeLabel(context, savedWeather.getCurrently().getPrecipType()));
                    sb.append(")");
                }
                try {
                    sb.append(" ");
                    sb.append((int) (Float.parseFloat(savedWeather.getCurrently().getPrecipProbability() == null ? "0" : savedWeather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    sb.append(" ");
                    sb.append("0");
                }
                sb.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, sb.toString());

                //wind speeed
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, savedWeather.getCurrently().getWindSpeed()));

                //call service get new weather if old weather in saved >= 30 minutes
                if (System.currentTimeMillis() - savedWeather.getUpdatedTime() >= 30 * 60 * 1000) {
                    // 30*60*1000 = 1,800,000 ms. Data saved 25 minutes ago is kept, while data 31
                    // minutes old calls startRefreshService. That call happens only with a network
                    // connection; offline, the stale values stay on screen.
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, address);
                    }
                }

                //set listview hourly and daily
                bindListAdapters(context, remoteViews, appWidgetId);

                AppUtils.refreshWidgetPage(context, appWidgetId);
            } else {
                // An address already in pendingAddressIds gets no second startRefreshService call
                // from here, and without a network no call is made at all. In both cases
                // isLoadingAfter stays false.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressID)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        isLoadingAfter = true;
                        startRefreshService(context, address);
                    }
                }
                //set data default
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // With no saved weather, every value shows "--" and the clock uses the device time
                // without any per-city offset.
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // These intents are set only when an address exists. setPendingIntentTemplate gives
            // each list one shared click intent, which Android combines with the fill-in intent of
            // the row tapped.
            PendingIntent updatePendingIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            PendingIntent hourlyTemplateIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT");
            PendingIntent dailyTemplateIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, updatePendingIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyTemplateIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyTemplateIntent);
            // The spinning icon gets its own intent, built with request code 11 and action "fake".
            // A tap on it during loading therefore does not fire the refresh intent.
            PendingIntent pendingIntent = buildActionIntent(context, 11, "fake");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingIntent);
            // The loading flag for this widget id decides which icon shows. isLoadingAfter then
            // overrides a false result, so a refresh started in this same call shows the spinner
            // at once.
            if (WidgetStateHelper.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            if (isLoadingAfter) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent activityIntent = new Intent(context, SettingActivity.class);
            // PendingIntent identity compares the action but not the extras. Using the widget id
            // as the action therefore keeps one settings intent per widget. With a shared action,
            // FLAG_UPDATE_CURRENT would make every widget open with the address written last.
            activityIntent.setAction(String.valueOf(appWidgetId));
            activityIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, activityPendingIntent);
        }
        // Full update: this replaces the widget's whole view tree with either the normal views or
        // the error views.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Shows the not-found label, "--" placeholders and the device clock. Its settings intent has
     * the same class, action and request code 0 as the one updateWidgetView builds for the same
     * widget. They therefore share one PendingIntent, and FLAG_UPDATE_CURRENT keeps the extras of
     * whichever was built last: EXTRA_APPWIDGET_ID here, KEY_LOCATION_WIDGET there.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        //set data default
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent activityIntent = new Intent(context, SettingActivity.class);
        activityIntent.setAction(String.valueOf(appWidgetId));
        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, activityPendingIntent);
        return remoteViews;
    }
}
