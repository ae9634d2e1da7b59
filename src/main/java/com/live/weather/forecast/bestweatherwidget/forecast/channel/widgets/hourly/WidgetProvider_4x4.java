/*
 * Draws a 4x4 home-screen weather widget for the address a widget is currently set to show, then
 * pushes the views to AppWidgetManager. updateWidgetView does the full redraw: it resolves the
 * address through the navigator, reads its cached WeatherEntity, and fills clock, date,
 * temperatures, rain and humidity, or placeholders with a refresh request when no weather is
 * cached. updateWidget is a light partial update that only swaps the refresh icon and its spinner.
 * With no address at all, buildEmptyViews gives a separate layout that opens settings. Several
 * fields used here (timeFormat, temperatureUnit, addressCount, widgetNavigator) are inherited from
 * BaseWidgetProvider, not declared in this class.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly;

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

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        return WidgetProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        // The widget draws four rows; the base provider reads this count.
        return 4;
    }

    /**
     * The checks run in order, so large mode wins if several modes are true; view_widget_4x4 is
     * the default when no mode matches.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x4;
        if (isLargeMode(context)) {
            layoutId = R.layout.view_widget_4x4_note8;
        } else if (isNormalMode(context)) {
            layoutId = R.layout.view_widget_4x4_s8;
        } else if (isCompactMode(context)) {
            layoutId = R.layout.view_widget_4x4_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        // This partial update carries only the two visibility changes, so every view must exist in
        // the layout the widget already shows.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (WidgetStateHelper.isLoading(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // partiallyUpdateAppWidget merges these changes into the views already shown, so text and
        // images set by updateWidgetView stay as they are.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created lazily on first use and kept in the inherited field for later
        // redraws.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }
        final int pos = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
        // The stored address position for this widget is turned into an Address; null means there
        // is nothing to show.
        Address address = widgetNavigator.resolveAddress(context, pos, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // The layout built just above is thrown away here, so the empty widget gets none of
            // the buttons set up further down.
            remoteViews = buildEmptyViews(context, widgetId);
        } else {
            boolean isLoading = false;
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);
            // The clock and date first use the device time and default time zone; if weather is
            // cached, they are overwritten below with the location's own time.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            // The AM/PM view is cleared for 24h mode so that no old marker from an earlier 12h
            // draw remains.
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // This is a fallback background; it is replaced by the icon-based background once
            // weather is known.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
            if (weatherEntity != null) {
                // Offset is given in hours
                int timezoneOffsetMillis = 0;
                try {
                    // The offset string is in hours and may be fractional. For example "5.5" gives
                    // 5.5 × 3,600,000 = 19,800,000 ms and "-3" gives -10,800,000. Even ±24 h
                    // (86,400,000 ms) fits in an int.
                    timezoneOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);

                }
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timezoneOffsetMillis, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timezoneOffsetMillis, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(timezoneOffsetMillis, "a"));
                }
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // Cached temperatures are in Fahrenheit. For Celsius each value is rounded,
                    // converted, then rounded again. Today's high and low come from the first
                    // daily entry.
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }
                // Passing a null bitmap clears any image left in iv_background_widget, so only the
                // resource background set above shows.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder rainInfo = new StringBuilder();
                // The precipitation type appears in parentheses only when it isn't "none", giving
                // for example "(Rain) 50%"; without a type the text starts with a space, as "
                // 50%".
                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    rainInfo.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    // A missing probability counts as "0". The fraction is multiplied by 100 and
                    // cut to an int, so "0.5" becomes 50.
                    String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    rainInfo.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
                } catch (NumberFormatException e) {
                    rainInfo.append(" ").append("0");
                }
                rainInfo.append("%");
                remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, rainInfo.toString());
                // Humidity is a fraction: 0.82 × 100 rounds to 82, which shows as "82%".
                remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                // Refresh data older than 30 minutes
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, address);
                    }
                }
                // The list adapters are bound only when weather data exists; the placeholder
                // branch below skips them.
                bindListAdapters(context, remoteViews, widgetId);
                AppUtils.refreshWidgetPage(context, widgetId);
            } else {
                // The pending set keeps the same address from being refreshed twice while a fetch
                // is already running. isLoading records that this call started a fetch.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, address);
                        isLoading = true;
                    }
                }
                // Without weather, every value shows a dash or is left blank, and the icon and
                // background are looked up with an empty key.
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, AppUtils.getWeatherIconRes(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
                AppUtils.refreshWidgetPage(context, widgetId);
            }
            // Each header button gets its own broadcast for this widget id. The two list actions
            // are templates: each list item adds its fill-in intent to them.
            PendingIntent pendingIntentForward = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent pendingIntentBackward = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            PendingIntent pendingIntentHours = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT");
            PendingIntent pendingIntentDaily = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentForward);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentBackward);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            // Clicks inside a collection view need a template set here; individual items can't
            // carry their own PendingIntents.
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntentHours);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentDaily);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

            // With zero or one saved address there is nothing to step through, so both arrows are
            // hidden.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            // The shared loading state decides the icons first.
            if (WidgetStateHelper.isLoading(widgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This runs after the check above, so a fetch that this call just started shows the
            // spinner even if the shared state doesn't report it yet.
            if (isLoading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent intentSetting = new Intent(context, SettingActivity.class);
            // A per-widget action keeps Intents from comparing equal. All of them share request
            // code 0, and extras don't count in that comparison, so without it
            // FLAG_UPDATE_CURRENT would merge every widget's settings intent into one.
            intentSetting.setAction(String.valueOf(widgetId));
            // The settings screen gets the formatted address of the location shown.
            intentSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // Together with NEW_TASK, CLEAR_TASK clears any existing task before settings opens,
            // so the widget always starts it fresh.
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntentSetting);
        }
        // This is a full update, so it replaces everything that earlier partial updates put on the
        // widget.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * This layout is used when no address resolves. It shows only the device date and time, and a
     * tap on it opens settings.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        // The date reads as the short weekday, then the app's date pattern, in the device time
        // zone.
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + AppUtils.getDateFormatPattern(context)));
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // As in the main layout, the widget id as action keeps each widget's PendingIntent
        // separate. Here the widget id is passed as an extra instead of an address, and there is
        // no CLEAR_TASK flag.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntentSetting);
        return remoteViews;
    }

}
