/*
 * Renders the 4x3 home-screen weather widget for the address a WidgetAddressNavigator resolves
 * from the widget's saved position. Cached WeatherEntity data fills time, date, place, conditions,
 * temperatures, rain chance and humidity, and the hourly and daily lists are bound through
 * bindListAdapters. Without cached data it shows placeholders and may start a refresh; without an
 * address, createEmptyViews swaps in a separate empty layout. updateWidget only toggles the
 * refresh icon and spinner by WidgetStateHelper.isLoading through a partial update. Both paths
 * read provider state inherited from BaseWidgetProvider, such as timeFormat, temperatureUnit and
 * addressCount.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.SettingActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x3 extends BaseWidgetProvider {
    @Override
    public Class getServiceClass() {
        return WidgetProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The mode checks run in order, so the first true one wins (large, then normal, then compact);
     * view_widget_4x3 is kept when none match.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x3;
        if (isLargeMode(context))
            layoutId = R.layout.view_widget_4x3_note8;
        else if (isNormalMode(context))
            layoutId = R.layout.view_widget_4x3_s8;
        else if (isCompactMode(context))
            layoutId = R.layout.view_widget_4x3_hl;
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // A fresh RemoteViews that carries only the two visibility changes, so nothing else on the
        // widget is touched.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateHelper.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, GONE);
        }
        // A partial update merges these changes into the current views, keeping the content drawn
        // by updateWidgetView.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and then reused by later updates through the
        // inherited field.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();
        // Becomes true only when no weather is cached and this call starts a refresh; it later
        // forces the spinner on.
        boolean shouldFetchFreshWeather = false;
        int position = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Without an address, the layout built above is replaced by the separate empty layout,
        // which has no lists, arrows or refresh actions.
        if (address == null) {
            views = createEmptyViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);
            // Defaults from the device clock and default zone, overwritten below when cached
            // weather exists. In 12h mode the hour and the AM/PM marker use separate views.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            views.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // A fixed drawable is the default background here; cached weather swaps in the
            // icon-based one below.
            views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

            if (weatherEntity != null) {
                // Here gmt comes only from the parsed offset, with no time-zone check. For
                // example, "-4" gives -4 × 3,600,000 = -14,400,000 ms, and a null or non-numeric
                // offset leaves it at 0.
                int gmt = 0;
                try {
                    // offset is given in hours
                    gmt = (int) (Float.parseFloat(weatherEntity.getOffset())
                            * 60.0F * 60.0F * 1000.0F);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                // The date label switches from the device zone to the forecast's own zone.
                views.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weatherEntity.getTimezone()));
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmt, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");

                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmt, "hh:mm"));
                    views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(gmt, "a"));
                }
                views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

                views.setTextViewText(R.id.tv_widget_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));

                // Max, min and current temperature are set for every layout variant, so
                // getDaily().getData() must hold at least one entry whenever a forecast is cached.
                // Only the C path calls fahrenheitToCelsius, rounding before and after.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }
                // Sets a null bitmap on the background image view, clearing any image it held.
                views.setImageViewBitmap(R.id.iv_background_widget, null);

                // Builds text such as "(label) 50%" from a precipitation type and a probability of
                // "0.5". With no type the label is omitted, giving " 50%". A null or unparseable
                // probability shows " 0%".
                StringBuilder rainInfo = new StringBuilder();
                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    rainInfo.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    rainInfo.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100f));
                } catch (NumberFormatException nfe) {
                    rainInfo.append(" 0");
                }
                rainInfo.append("%");
                views.setTextViewText(R.id.tv_widget_chance_of_rain, rainInfo.toString());

                // Humidity is a fraction: 0.63 becomes Math.round(63.0) = 63 and shows "63%".
                views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");

                // refresh when the cached weather is at least 30 minutes old
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                }
                // The hourly and daily lists are bound only when weather is cached.
                // refreshWidgetPage runs on both branches.
                bindListAdapters(context, views, appWidgetId);
                AppUtils.refreshWidgetPage(context, appWidgetId);
            } else {
                // A refresh starts only when this address id is not already pending and the
                // network is up, so repeated redraws during a fetch do not start another one.
                shouldFetchFreshWeather = !WidgetStateHelper.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context);
                if (shouldFetchFreshWeather)
                    startRefreshService(context, address);
                views.setTextViewText(R.id.tv_widget_address_name, "--");
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, AppUtils.getWeatherIconRes(""));
                views.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                // The temperature is cleared to an empty string while summary and address show
                // "--". The max and min views are not set on this path.
                views.setTextViewText(R.id.tv_widget_temperature, "");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
                AppUtils.refreshWidgetPage(context, appWidgetId);
            }
            // Each PendingIntent is built for this widget id with one of these exact action
            // strings, which the receiving side has to match.
            PendingIntent nextActionIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent prevActionIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");

            PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            // The hourly and daily actions differ in form from the next, previous and refresh
            // strings above: here a dot separates the package from WIDGET_.
            PendingIntent pendingIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT");
            PendingIntent pendingIntentDaily = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");
            views.setOnClickPendingIntent(R.id.iv_next_widget, nextActionIntent);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, prevActionIntent);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            // Under RemoteViews collection rules, each list item supplies a fill-in intent that is
            // merged into this template. Item taps therefore send WIDGET_HOURLY_NEXT or
            // WIDGET_DAILY_NEXT for this widget.
            views.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntent);
            views.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentDaily);
            // The spinner gets its own intent with id 11 and action "fake", so tapping it during a
            // load does not carry WIDGET_REFRESH.
            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

            // With zero or one saved address, the previous and next arrows are hidden.
            if (addressCount <= 1) {
                views.setViewVisibility(R.id.iv_next_widget, GONE);
                views.setViewVisibility(R.id.iv_previous_widget, GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, VISIBLE);
            }

            // Same loading toggle as updateWidget. The following block runs second and forces the
            // spinner on when this call just started a fetch, even before the loading flag is set.
            if (WidgetStateHelper.isLoading(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, GONE);
            }
            if (shouldFetchFreshWeather) {
                views.setViewVisibility(R.id.iv_refresh_widget, GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, VISIBLE);
            }
            Intent openApp = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's Intent distinct under
            // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, widgets therefore
            // do not overwrite one another's KEY_LOCATION_WIDGET extra.
            openApp.setAction(String.valueOf(appWidgetId));
            openApp.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears any existing task for the activity before
            // SettingActivity starts.
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping ll_widget opens SettingActivity with the address name in
            // KEY_LOCATION_WIDGET.
            views.setOnClickPendingIntent(R.id.ll_widget, openAppPendingIntent);
        }
        // A full update replaces every view on the widget, either the data layout or the empty
        // one.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Uses the separate view_widget_empty layout, so only that layout's ids are set. Its launch
     * intent carries the widget id rather than an address name and leaves out CLEAR_TASK.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDefaultZoneDate(context, System.currentTimeMillis()));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            // In 12h mode the time and AM/PM marker share one text, for example "03:07 PM".
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        Intent openApp = new Intent(context, SettingActivity.class);
        openApp.setAction(String.valueOf(appWidgetId));
        openApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, openAppPendingIntent);
        return views;
    }
}
