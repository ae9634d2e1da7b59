/*
 * Renders the 4x2 home-screen weather widget. updateWidgetView resolves the address selected for a
 * widget id through a WidgetAddressNavigator, reads that address's cached WeatherEntity and fills
 * a RemoteViews with time, date, place, conditions, temperature, rain chance and humidity; with no
 * cached weather it shows placeholders instead. updateWidget is the lighter path: it only swaps
 * the refresh icon and its spinner according to WidgetStateHelper.isLoading. Both paths read state
 * inherited from BaseWidgetProvider, such as timeFormat, temperatureUnit, addressCount and
 * widgetNavigator. Missing or stale weather is handed to startRefreshService, and when no address
 * resolves createEmptyViews builds the whole widget instead.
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

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends BaseWidgetProvider {

    /**
     * Returns this provider class itself rather than a separate service type.
     */
    @Override
    public Class getServiceClass() {
        return WidgetProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The mode checks run in order, so if more than one is true the first match wins (large, then
     * normal, then compact); view_widget_4x2 is kept when none match.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x2;
        if (isLargeMode(context))
            layoutId = R.layout.view_widget_4x2_note8;
        else if (isNormalMode(context))
            layoutId = R.layout.view_widget_4x2_s8;
        else if (isCompactMode(context))
            layoutId = R.layout.view_widget_4x2_hl;
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // A fresh RemoteViews that carries only the two visibility changes, so the partial update
        // below touches nothing else on the widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateHelper.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, GONE);
        }
        // partiallyUpdateAppWidget merges these changes into the widget's current views instead of
        // replacing them, which keeps the weather content drawn by updateWidgetView in place.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and then reused by later updates through the
        // inherited field.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();
        // Becomes true only when no weather is cached and a refresh is actually started here; it
        // later forces the spinner on.
        boolean shouldFetchFreshWeather = false;
        int position = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Without an address, the layout built above is discarded and createEmptyViews supplies
        // the placeholder widget, which has no next, previous or refresh actions.
        if (address == null) {
            views = createEmptyViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);
            // These first values use the device clock and default zone. They stand only until
            // cached weather is found, which overwrites hour, date, address and background below.
            // In 12h mode the hour and the AM/PM marker go to separate views.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            views.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));

            if (weatherEntity != null) {
                // Offset in milliseconds for formatCurrentTime. It stays 0 if parsing throws, for
                // example on a null or non-numeric offset, and the zone checks below are then
                // skipped as well because they sit in the same try.
                int gmt = 0;
                try {
                    // offset is given in hours
                    gmt = (int) (Float.parseFloat(weatherEntity.getOffset())
                            * 60.0F * 60.0F * 1000.0F);
                    // Worked example: an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                    // That value is then replaced by a TimeZone's live offset, which is the raw
                    // offset plus DST savings when DST is in effect now. For the current-location
                    // address the device zone is used, otherwise the zone named by the weather
                    // data, so the parsed number survives only when it already equals that offset.
                    if (address.isCurrentAddress) {
                        TimeZone timeZone = TimeZone.getDefault();
                        int offset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            offset += timeZone.getDSTSavings();
                        if (gmt != offset)
                            gmt = offset;
                    } else {
                        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, which
                        // would set gmt to 0 here.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        int offset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            offset += timeZone.getDSTSavings();
                        if (gmt != offset)
                            gmt = offset;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                // The date label now uses the forecast's own zone rather than the device zone used
                // for the default above.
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
                // The background follows the current icon code; the earlier default was looked up
                // with an empty code.
                views.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));

                // Under the F label the stored temperature is shown as is; fahrenheitToCelsius runs
                // only for C, with rounding both before and after. Max and min come from the first
                // daily entry, so in compact mode getDaily().getData() must hold at least one
                // item.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    if (isCompactMode(context)) {
                        views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                        views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    }
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    if (isCompactMode(context)) {
                        views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                        views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    }
                }
                // Sets a null bitmap on the background image view, clearing any image it held.
                views.setImageViewBitmap(R.id.iv_background_widget, null);

                // Builds text such as "(label) 50%" for a precipitation type plus a probability of
                // "0.5". With no precipitation type the label part is left out, giving " 50%" with
                // a leading space. A null probability is read as "0", and an unparseable one also
                // yields " 0%".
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
            } else {
                // A refresh starts only if this address id is not already pending and the network
                // is up, so redraws during a running fetch do not start another one.
                shouldFetchFreshWeather = !WidgetStateHelper.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context);
                if (shouldFetchFreshWeather)
                    startRefreshService(context, address);
                // Without cached weather, the address name set earlier is also replaced by "--".
                views.setTextViewText(R.id.tv_widget_address_name, "--");
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, AppUtils.getWeatherIconRes(""));
                views.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                views.setTextViewText(R.id.tv_widget_temperature, "--");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
            }
            // Each PendingIntent is built for this widget id with one of these exact action
            // strings, which the receiving side has to match.
            PendingIntent nextActionIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent prevActionIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");

            PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            views.setOnClickPendingIntent(R.id.iv_next_widget, nextActionIntent);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, prevActionIntent);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            // The spinner view gets its own intent with id 11 and action "fake". Because it is
            // separate from the refresh action, tapping the spinner during a load does not carry
            // WIDGET_REFRESH.
            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

            // With zero or one saved address, the previous and next arrows are hidden.
            if (addressCount <= 1) {
                views.setViewVisibility(R.id.iv_next_widget, GONE);
                views.setViewVisibility(R.id.iv_previous_widget, GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, VISIBLE);
            }

            // Same loading toggle as updateWidget. The block after it runs second and forces the
            // spinner on when this call has just started a fetch, even if the loading flag is not
            // set yet.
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
            // Using the widget id as the action makes each widget's Intent distinct under
            // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, every widget
            // therefore keeps its own PendingIntent instead of overwriting another widget's
            // extras.
            openApp.setAction(String.valueOf(appWidgetId));
            openApp.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears any existing task for the activity before
            // SettingActivity starts.
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);
        }
        // A full update replaces every view on the widget, whether these are the data views or the
        // empty ones.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always inflates the base 4x2 layout, whatever the display mode, and fills it with "--"
     * placeholders plus the device's current date and time. Tapping it opens SettingActivity with
     * the widget id as an extra rather than an address name.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDefaultZoneDate(context, System.currentTimeMillis()));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            // In this view the 12h time and its AM/PM marker share one text, which is why
            // tv_widget_hour_type is cleared above.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        Intent openApp = new Intent(context, SettingActivity.class);
        openApp.setAction(String.valueOf(appWidgetId));
        openApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);
        return views;
    }
}
