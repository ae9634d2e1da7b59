/*
 * Renders the 4x1 transparent widget: the resolved address, the date, a summary icon and text, the
 * current, max and min temperature, and the location's clock time. updateWidgetView resolves the
 * widget's address through the shared navigator and fills the layout from cached weather, or with
 * dashes when none is cached. It starts a refresh when the data is missing or older than 30
 * minutes, and it wires the refresh and settings tap targets. buildErrorViews takes over the whole
 * view when no address resolves. updateWidget is the light path: it only switches between the
 * static and animated refresh icons to match the widget's loading state.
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
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetAddressNavigator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Picks among four layouts by screen mode; the checks run in order, so the first matching mode
     * wins, and the base layout is used when none match.
     */
    public int getLayoutId(Context context) {

        int layoutId = R.layout.view_widget_transparent_4x1;
        if (isLargeMode(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        } else if (isNormalMode(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        } else if (isCompactMode(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        }

        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {

        // Uses the same layout as the full view, since a partial update merges only these
        // visibility changes into the views already shown.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName()
                , getLayoutId(context));

        if (WidgetStateHelper.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // partiallyUpdateAppWidget leaves the other views of the widget as they are, so only the
        // refresh icons change.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        // The inherited navigator is created on first use and reused after that.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }

        int widgetPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);

        Address address = widgetNavigator.resolveAddress(context, widgetPosition, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // Set before the address check; when the address is null the whole view is replaced below
        // and this label is lost.
        remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context,
                TimeZone.getDefault().getID()));

        if (address == null) {
            remoteViews = buildErrorViews(context, appWidgetId);
        } else {

            // Used below to check whether a refresh for this address is already pending.
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = widgetNavigator.getWeather(context, address);

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

            // Set only when this call starts a refresh because weather is missing; it forces the
            // refresh animation on further down.
            boolean forceRefresh = false;
            if (weather != null) {
                int timeOffset = 0;
                try {
                    // The parsed offset is only a starting value and is overridden below by a
                    // zone-based offset that includes DST. For example, a raw offset of 3,600,000
                    // plus DST savings of 3,600,000 gives 7,200,000 ms. If parsing throws, the
                    // offset stays 0 until the override sets it.
                    try {
                        timeOffset =
                                (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }

                    // The current location uses the device's own zone, while any other address
                    // uses the zone id stored with its weather.
                    if (address.isCurrentAddress) {

                        int offset = TimeZone.getDefault().getRawOffset();

                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += TimeZone.getDefault().getDSTSavings();
                        }

                        if (timeOffset != offset) {
                            timeOffset = offset;
                        }
                    } else {

                        // TimeZone.getTimeZone returns GMT for an unrecognized id, which gives an
                        // offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());

                        int offset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += timeZone.getDSTSavings();
                        }

                        if (timeOffset != offset) {
                            timeOffset = offset;
                        }
                    }
                } catch (Exception e) {

                    // Any exception while computing the offset is logged, and the value computed
                    // so far is kept.
                    DebugLog.loge(e);
                }

                remoteViews.setTextViewText(R.id.tv_widget_day,
                        getDateLabel(context, weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary,
                        AppUtils.formatSummary(weather.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary,
                        getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

                // Values are stored in Fahrenheit and rounded both before and after conversion:
                // 71.6 rounds to 72, converts to about 22.2 and shows as 22.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp,
                            String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getCurrently()
                                    .getTemperature())))));

                    // Daily entry 0 supplies today's max and min.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf((Math.round(
                            AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0)
                                    .getTemperatureMax()))))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf((Math.round(
                            AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0)
                                    .getTemperatureMin()))))));


                } else {
                    // In Fahrenheit the double rounding still yields the nearest whole degree, so
                    // 71.6 shows as 72.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(
                            weather.getCurrently().getTemperature()))));

                    remoteViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0)
                                    .getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0)
                                    .getTemperatureMin()))));


                }


                // 12h mode splits the clock into "hh:mm" and a separate AM/PM label, while 24h
                // mode empties that label.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter
                            .formatCurrentTime(timeOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter
                            .formatCurrentTime(timeOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter
                            .formatCurrentTime(timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type,
                            "");
                }

                // Data older than 30 minutes (1,800,000 ms) is refreshed, but only while the
                // device is online.
                if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 30 * 60 * 1000
                        && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                }
            } else {

                // Without cached weather, a refresh starts only when none is already pending for
                // this address and the network is up.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId) &&
                        UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                    forceRefresh = true;
                }

                // With no weather there is no location zone, so the date falls back to the device
                // zone.
                remoteViews.setTextViewText(R.id.tv_widget_day,
                        getDateLabel(context, TimeZone.getDefault().getID()));
                remoteViews.setTextViewText(R.id.tv_summary, "--");

                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib
                            .getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type,
                            UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib
                            .getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type,
                            "");
                }
            }

            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget,
                    buildActionIntent(context, appWidgetId,
                            "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH"));

            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                    buildActionIntent(context, 11, "fake"));

            // The same loading check as in updateWidget, so a full redraw keeps the icon state in
            // step with partial updates.
            if (WidgetStateHelper.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Applied after the loading check so that it overrides it.
            if (forceRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent settingIntent = new Intent(context, SettingActivity.class);

            // Using the widget id as the action keeps each widget's settings PendingIntent
            // distinct; intents that differ only in extras would match, and FLAG_UPDATE_CURRENT
            // would then replace one widget's extras with another's.
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());

            settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            remoteViews.setOnClickPendingIntent(R.id.rl_widget,
                    PendingIntent.getActivity(context, 0, settingIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

        }
        // A full update that replaces all of the widget's views, used for both the normal and the
        // error layout.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Fallback when no address resolves. It uses this widget's layout and shows device-local date
     * and time with "--" for every value.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                getLayoutId(context));

        remoteViews.setTextViewText(R.id.tv_address_name,
                context.getString(R.string.lbl_location_not_found));

        // Date and time use device time here, since no location zone is known.
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib
                .getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");

        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type,
                    "");
        }

        Intent intent = new Intent(context, SettingActivity.class);

        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the normal view, the tap passes the widget id rather than an address name and
        // leaves out FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

}
