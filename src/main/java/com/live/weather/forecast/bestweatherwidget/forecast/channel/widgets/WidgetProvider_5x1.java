/*
 * Builds and pushes the RemoteViews for a one-row weather widget. updateWidgetView resolves an
 * address from the position stored for the widget, reads that address's weather through the
 * navigator, and fills in the clock, date, place name, summary icon, background and temperatures.
 * When no weather is stored it shows dashes and may start a refresh; when no address resolves it
 * uses buildEmptyViews. updateWidget only swaps the static refresh icon for its animated twin
 * through a partial update. The base class supplies the time format, temperature unit, address
 * count, navigator and layout-mode checks that every path reads.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets;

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
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x1 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        // Returns the provider class itself, not a separate service type.
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        // One row, matching the single-row 5x1 layouts chosen below.
        return 1;
    }

    /**
     * Checks run in order large, normal, compact, and the first true one wins, so a device
     * reporting both large and normal mode gets the note8 layout; with none true the default 5x1
     * layout stays.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_5x1;
        if (isLargeMode(context)) {
            layoutId = R.layout.view_widget_5x1_note8;
        } else if (isNormalMode(context)) {
            layoutId = R.layout.view_widget_5x1_s8;
        } else if (isCompactMode(context)) {
            layoutId = R.layout.view_widget_5x1_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                getLayoutId(context));
        // Only visibility is set here, and partiallyUpdateAppWidget merges it into the current
        // views, so the texts and click intents from updateWidgetView survive; exactly one of the
        // two refresh views ends up visible.
        if (WidgetStateHelper.isLoading(widgetId)){
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Created lazily on the first update and kept in the field for later calls.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }

        // Set only when this call starts a fetch itself, so the loading icon can be forced on
        // further down even if WidgetStateHelper does not yet report loading.
        boolean isRequestData = false;
        int position = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address != null) {

            String addressId = ApplicationModules.getAddressId(address);
            // get Weather Data
            WeatherEntity weather = widgetNavigator.getWeather(context, address);

            // The device clock is written first as a fallback and is overwritten below when
            // weather exists; in 12h mode 14:05 becomes "02:05" with the marker "PM" in the
            // separate hour-type view, otherwise that view is blanked.
            updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System
                    .currentTimeMillis(), "HH:mm"));
            updateViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System
                        .currentTimeMillis(), "hh:mm"));
                updateViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System
                        .currentTimeMillis(), "a"));
            }

            updateViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
            updateViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // An empty icon name selects the default background until real weather replaces it.
            updateViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));

            if (weather != null) {
                int customTime = 0;
                try {
                    // The offset string is in hours and becomes milliseconds, e.g. "5.5" gives 5.5
                    // × 3,600,000 = 19,800,000; a parse failure jumps to the catch with customTime
                    // still 0.
                    customTime = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                    // For the current address the device zone wins: its raw offset plus DST
                    // savings when DST is active (e.g. +1h raw and 1h DST gives 7,200,000)
                    // replaces the parsed value whenever they differ, so customTime always ends
                    // equal to the device offset here.
                    if (address.isCurrentAddress) {
                        int diff = customTime;
                        int offset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (diff != offset) {
                            customTime = offset;
                        }
                    } else {
                        // Other addresses use the zone named in the weather data, with the same
                        // raw-plus-DST rule; TimeZone.getTimeZone returns GMT for an unknown ID,
                        // which gives an offset of 0.
                        TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                        int diff = customTime;
                        int offset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += tz.getDSTSavings();
                        }
                        if (diff != offset) {
                            customTime = offset;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a null or unparseable offset, is only logged, and
                    // customTime keeps whatever value it held when the failure happened.
                    DebugLog.loge(e);
                }

                // Replaces the device-zone date label written above with one for the weather's own
                // zone.
                updateViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weather.getTimezone()));
                updateViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(
                        customTime, "HH:mm"));
                updateViews.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    updateViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(customTime,
                            "hh:mm"));
                    updateViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(
                            customTime, "a"));
                }

                updateViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                updateViews.setTextViewText(R.id.tv_widget_summary, AppUtils.formatSummary(weather.getCurrently().getSummary(),
                        context));
                updateViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weather
                        .getCurrently().getSummary(), weather.getCurrently().getIcon()));
                updateViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weather.getCurrently().getIcon()));

                // Any unit other than "C" falls to the Fahrenheit branch. Values are rounded both
                // before and after conversion, e.g. 71.6 → 72 → 22.2 → 22. Both max and min read
                // entry 0 of the daily data, so that list must hold at least one entry.
                if (temperatureUnit.equals("C")) {
                    updateViews.setTextViewText(R.id.tv_widget_temperature,
                            String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather
                                    .getCurrently().getTemperature())))));
                    updateViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    updateViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather
                                    .getDaily()
                                    .getData().get(0)
                                    .getTemperatureMax())))));
                    updateViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather
                                    .getDaily()
                                    .getData().get(0)
                                    .getTemperatureMin())))));
                } else {
                    updateViews.setTextViewText(R.id.tv_widget_temperature,
                            String.valueOf(Math.round(weather
                                    .getCurrently().getTemperature())));
                    updateViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    updateViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(Math.round(weather
                                    .getDaily()
                                    .getData().get(0)
                                    .getTemperatureMax()))));
                    updateViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(Math.round(weather
                                    .getDaily()
                                    .getData().get(0)
                                    .getTemperatureMin()))));
                }

                // Clears any bitmap earlier set on this image view.
                updateViews.setImageViewBitmap(R.id.iv_background_widget, null);
                // Tạo một đối tượng StringBuilder để xây dựng thông tin dự báo hiện tại
                StringBuilder info = new StringBuilder();
                // Nếu loại mưa của hiện tại không rỗng, thêm loại mưa vào thông tin
                if (!AppUtils.isPrecipTypeNone(context, weather.getCurrently().getPrecipType())) {
                    info.append("(")
                            .append(AppUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType()))
                            .append(")");
                }
                try {
                    info.append(" ")
                            .append((int) (100 * Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ?
                                    "0"
                                    : weather.getCurrently().getPrecipProbability())));
                } catch (NumberFormatException e) {
                    info.append(" ")
                            .append("0");
                }
                info.append("%");

                // Cached data is shown regardless; if it is at least 30 × 60 × 1000 = 1,800,000 ms
                // old and a network is up, a refresh is started in the background.
                long lastTimeUpdate = System.currentTimeMillis() - weather.getUpdatedTime();
                if (lastTimeUpdate >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                }

            } else {
                // Without weather a refresh starts only when the address id is not already pending
                // and a network is up, which keeps repeated updates from queuing duplicate
                // requests; isRequestData then forces the loading icon.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    isRequestData = true;
                    startRefreshService(context, address);
                }
                updateViews.setTextViewText(R.id.tv_widget_address_name, "--");
                updateViews.setTextViewText(R.id.tv_widget_summary, "--");
                updateViews.setTextViewText(R.id.tv_temp_max, "--");
                updateViews.setTextViewText(R.id.tv_temp_min, "--");
                updateViews.setImageViewResource(R.id.iv_widget_summary,
                        AppUtils.getWeatherIconRes(""));
                updateViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                updateViews.setTextViewText(R.id.tv_widget_temperature, "--");
                updateViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Each action string is the package prefix with a suffix, and each intent is built for
            // this widget id so the arrows and refresh act on this widget.
            PendingIntent swipeNextIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent swipePreviousIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");
            PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            updateViews.setOnClickPendingIntent(R.id.iv_next_widget, swipeNextIntent);
            updateViews.setOnClickPendingIntent(R.id.iv_previous_widget, swipePreviousIntent);
            updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            // The animated icon gets its own intent, built with a fixed id of 11 and action
            // "fake", distinct from the refresh action.
            PendingIntent fakeIntent = buildActionIntent(context, 11, "fake");
            updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);
            // With zero or one address there is nothing to page through, so both arrows are
            // hidden.
            if (addressCount <= 1) {
                updateViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                updateViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                updateViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                updateViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            // Hiện loading
            if (WidgetStateHelper.isLoading(appWidgetId)){
                updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }else {
                updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Runs after the loading check, so a fetch started in this call shows the animation
            // even when the helper reports not loading.
            if (isRequestData) {
                updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Using the widget id as the action makes the intents of different widgets unequal
            // under Intent.filterEquals, so each widget keeps its own PendingIntent despite the
            // shared request code 0; FLAG_UPDATE_CURRENT refreshes the extras of an existing equal
            // one.
            Intent configIntent = new Intent(context, SettingActivity.class);
            configIntent.setAction(String.valueOf(appWidgetId));
            configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context,
                    0,
                    configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        } else {
            // No resolvable address: the views built so far are discarded and replaced by the
            // placeholder views.
            updateViews = buildEmptyViews(context, appWidgetId);
        }

        // A full update replaces the whole widget view, unlike the partial update in updateWidget.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);

    }

    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {

        // Always uses the default layout, ignoring the large, normal and compact checks used by
        // getLayoutId.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_5x1);

        // Weekday abbreviation from the "EEE, " pattern followed by the date in the default zone.
        updateViews.setTextViewText(R.id.tv_widget_date,
                UtilsLib.getDateTime(System.currentTimeMillis(),
                        "EEE, ") + DateFormatter.formatDefaultZoneDate(
                                context,
                                System.currentTimeMillis()));

        updateViews.setTextViewText(R.id.tv_widget_hour_type, "");
        updateViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        updateViews.setTextViewText(R.id.tv_widget_address_name, "--");
        updateViews.setTextViewText(R.id.tv_widget_temperature, "--");
        updateViews.setTextViewText(R.id.tv_widget_summary, "--");
        updateViews.setImageViewResource(R.id.iv_widget_summary,
                R.drawable.ic_cloudy_max);

        // Here the AM/PM marker goes into the hour text itself via "hh:mm a", because the
        // hour-type view was cleared above.
        if (timeFormat.equals("12h")) {
            updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "hh:mm a"));
        } else {
            updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "HH:mm"));
        }

        // Unlike the populated view, this intent carries the widget id as EXTRA_APPWIDGET_ID
        // instead of a location name, and omits FLAG_ACTIVITY_CLEAR_TASK.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context,
                0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        return updateViews;
    }

}
