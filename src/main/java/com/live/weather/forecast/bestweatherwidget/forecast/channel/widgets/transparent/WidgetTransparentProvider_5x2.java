/*
 * Builds the home-screen views for a 5x2 transparent weather widget from the address saved for
 * each widget id and the weather stored for that address. updateWidget only swaps the static
 * refresh icon for its animated twin through a partial update, while updateWidgetView rebuilds the
 * whole layout and starts a refresh when data is missing or at least 30 minutes old. When no
 * address resolves, buildNotFoundViews supplies a placeholder layout. The code relies on inherited
 * state (widgetNavigator, temperatureUnit, timeFormat) and on WidgetStateHelper's per-widget
 * loading flags and pending address ids.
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

public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {


    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Checks the modes in a fixed order (large, then normal, then compact), so the first match
     * wins; if no mode matches, the default 5x2 layout is kept.
     */
    public int getLayoutId(Context context) {

        int layoutId = R.layout.view_widget_transparent_5x2;
        if (isLargeMode(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_note8;
        } else if (isNormalMode(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_s8;
        } else if (isCompactMode(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        // The new views set only the two refresh icons, and partiallyUpdateAppWidget merges them
        // into the widget's current views, so the weather text already on screen stays in place.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateHelper.isLoading(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Set when this call starts a refresh itself, so the spinner shows even if
        // WidgetStateHelper does not yet mark the widget as loading.
        boolean refreshing = false;
        // The navigator is created lazily and then reused by later updates of this provider
        // instance.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }
        int addressPos = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
        Address address = widgetNavigator.resolveAddress(context, addressPos, widgetId);
        // The views built here are thrown away and replaced when no address resolves, because the
        // not-found layout is built as a whole.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            remoteViews = buildNotFoundViews(context, widgetId);
        } else {
            // The id is used only when there is no weather, to check whether a refresh for this
            // address is already pending.
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Device-zone date, later replaced by the weather's own zone when weather exists; it
            // stays only if weatherEntity is null, but that branch sets the date again too.
            remoteViews.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));


            int timezoneOffset = 0;

            if (weatherEntity != null) {
                int currentTimeZoneOffset = 0;
                try {

                    // The offset string is in hours, so "5.5" becomes 5.5 * 3,600,000 = 19,800,000
                    // ms. If parsing throws, timezoneOffset stays 0 until the zone below sets it.
                    try {
                        timezoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }
                    // The string offset is only a fallback: once a zone is found, its current
                    // offset always replaces it. For the current address the device zone is used,
                    // e.g. a raw offset of 3,600,000 ms plus 3,600,000 ms of DST gives 7,200,000
                    // ms.
                    if (address.isCurrentAddress) {
                        currentTimeZoneOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            currentTimeZoneOffset = currentTimeZoneOffset + TimeZone.getDefault().getDSTSavings();
                        }

                        if (timezoneOffset != currentTimeZoneOffset) {
                            timezoneOffset = currentTimeZoneOffset;
                        }
                    } else {
                        // TimeZone.getTimeZone maps an unknown id to GMT, giving offset 0; a null
                        // id throws, and the outer catch then leaves the parsed string offset in
                        // place.
                        TimeZone zone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        currentTimeZoneOffset = zone.getRawOffset();

                        if (zone.inDaylightTime(Calendar.getInstance().getTime())) {
                            currentTimeZoneOffset = currentTimeZoneOffset + zone.getDSTSavings();
                        }

                        if (timezoneOffset != currentTimeZoneOffset) {
                            timezoneOffset = currentTimeZoneOffset;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // Overwrites the device-zone date set earlier, so a remote location shows its own
                // calendar day.
                remoteViews.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is stored as a fraction, e.g. 0.63 gives Math.round(63.0) and the text
                // "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Day 0 of the daily list is treated as today. The moon phase and min/max
                // temperatures below assume that list is not empty, and the moon phase string must
                // parse as a double, since these calls sit outside the try blocks.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                // Stored temperatures are shown as they are unless the unit is "C". In that case
                // the value is rounded before conversion and rounded again after it, so 71.6
                // becomes 72 and then the converted whole number.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The 12-hour form splits the time and the AM/PM marker into two views; the
                // 24-hour form blanks the marker view so no text is left from an earlier update.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timezoneOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(timezoneOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timezoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                StringBuilder stringBuilder = new StringBuilder();

                // Builds text such as "(Rain) 35" before "%" is added. When the type counts as
                // none, the text starts with the space, e.g. " 35%".
                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    stringBuilder.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    // A null probability is read as "0". A string that fails to parse also falls
                    // back to 0, e.g. "0.35" gives 35 while "abc" gives 0.
                    stringBuilder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    stringBuilder.append(" ").append(0);
                }
                remoteViews.setTextViewText(R.id.tv_rain_probability, stringBuilder.append("%").toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

                // 30 * 60 * 1000 = 1,800,000 ms, so data updated 31 minutes ago triggers a
                // refresh, but only while the network is up. This path leaves refreshing false, so
                // the spinner depends on WidgetStateHelper alone.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000
                        && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                }
            } else {
                //Load Waiting for refresh
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, address);
                        refreshing = true;
                    }
                }

                // With no weather there is no location zone, so the date and time below use the
                // device's clock and zone.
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
            }

            // The refresh tap carries this widget's id, so only this widget's data is refreshed.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH"));
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

            // The loading state is applied again here because the views were rebuilt from scratch
            // and a full update replaces what updateWidget set.
            if (WidgetStateHelper.isLoading(widgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Checked after the loading state so that a refresh started in this call always wins
            // and shows the spinner.
            if (refreshing) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent clickIntent = new Intent(context, SettingActivity.class);
            // The widget id as the action makes each widget's intent distinct. Intent matching
            // ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT, two widgets sharing
            // an action would share one PendingIntent and overwrite each other's location extra.
            clickIntent.setAction(String.valueOf(widgetId));
            clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK together with CLEAR_TASK clears any existing task before the settings
            // screen starts, so it opens fresh for the tapped widget.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        // A full update replaces every view the widget had, which is why each path above sets all
        // of its fields.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Fills every data field with "--" so no value from an earlier address remains after the full
     * update. It shows the device's date and time and opens settings on tap.
     */
    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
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

        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(widgetId));
        // Unlike the normal layout, which passes the formatted address, this intent passes the
        // widget id, since no address is known. Its flags also leave out CLEAR_TASK, so an open
        // task is kept.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }
}
