/*
 * Renders a home-screen app widget that shows the weather for one saved address, building
 * RemoteViews from a layout chosen by display mode. updateWidgetView resolves the address from the
 * widget's stored position through the address navigator, then fills text, icons and a clock
 * shifted to the location's zone offset from the cached weather. It falls back to dash
 * placeholders when no weather is cached, or to buildNotFoundViews when no address resolves. A
 * refresh is requested when data is missing, or when it is at least 30 minutes old and a network
 * is up. The loading flag in WidgetStateHelper picks the static or animated refresh icon here and
 * in updateWidget, which changes only those two views.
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

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Modes are tested in a fixed order (large, normal, compact) and the first match wins; if none
     * match, the default layout is kept.
     */
    public int getLayoutId(Context context) {
        int resId = R.layout.view_widget_transparent_5x3;
        if (isLargeMode(context)) {
            resId = R.layout.view_widget_transparent_5x3_note8;
        } else if (isNormalMode(context)) {
            resId = R.layout.view_widget_transparent_5x3_s8;
        } else if (isCompactMode(context)) {
            resId = R.layout.view_widget_transparent_5x3_hl;
        }
        return resId;
    }

    @Override
    public void updateWidget(Context context, int widgetID) {
        // Only the refresh icons are set on this fresh view set, which is why it is pushed with a
        // partial update instead of a full one.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (WidgetStateHelper.isLoading(widgetID)) {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // partiallyUpdateAppWidget merges these visibility changes into the views already shown,
        // so text, images and click handlers set by updateWidgetView stay in place.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetID, remoteView);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created lazily on first use and then reused for later updates of any
        // widget from this provider.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();
        int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
        Address address = widgetNavigator.resolveAddress(context, addressPosition, widgetId);
        // Built before the null check because both data branches fill this same object; a missing
        // address replaces it entirely.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            rv = buildNotFoundViews(context, widgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);
            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Provisional label using the device's zone; it is overwritten with the location's
            // zone when weather exists, or with a plain device-clock date when it does not.
            rv.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));

            // Set only when a first fetch is started for an address with no cached weather,
            // forcing the animated refresh icon further down.
            boolean isNeedFetchData = false;
            if (weatherEntity != null) {
                int parsedOffset = 0;
                int zoneOffset;
                try {
                    // The offset arrives as a string of hours and is converted to milliseconds, so
                    // "5.5" becomes 5.5 * 3,600,000 = 19,800,000 ms. If parsing throws, parsedOffset
                    // stays 0 and the zone below still gives the offset.
                    try {
                        parsedOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }
                    // The current location uses the device zone, while any other address uses the
                    // zone ID stored with its weather; both add DST savings when the current
                    // instant falls in daylight time.
                    if (address.isCurrentAddress) {
                        zoneOffset = TimeZone.getDefault().getRawOffset();
                        boolean inDaylightTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                        if (inDaylightTime) {
                            zoneOffset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (parsedOffset == zoneOffset) {
                            zoneOffset = parsedOffset;
                        }
                    } else {
                        // An ID that TimeZone does not recognise yields GMT, giving an offset of
                        // zero rather than an exception.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        zoneOffset = timeZone.getRawOffset();
                        boolean inDaylightTime = timeZone.inDaylightTime(Calendar.getInstance().getTime());
                        if (inDaylightTime) {
                            zoneOffset += timeZone.getDSTSavings();
                        }
                        if (parsedOffset == zoneOffset) {
                            zoneOffset = parsedOffset;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    zoneOffset = parsedOffset;
                }

                // Replaces the provisional device-zone date with one computed in the location's
                // own zone.
                rv.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weatherEntity.getTimezone()));


                //bind widget text
                rv.setTextViewText(R.id.tv_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a whole percent, so 0.63 becomes "63%".
                rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                rv.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                rv.setImageViewResource(R.id.iv_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Element 0 of the daily list is taken as today; it feeds the moon phase here and
                // the max and min temperatures below.
                rv.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                // Stored temperatures are converted through AppUtils only for unit "C"; each value
                // is rounded before conversion and again after it.
                if (temperatureUnit.equals("C")) {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Time is formatted with the derived zone offset; in 12-hour mode the AM/PM marker
                // goes in its own view, and 24-hour mode clears that view.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(zoneOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(zoneOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(zoneOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }

                StringBuilder precip = new StringBuilder();
                // A precipitation label is added in parentheses only when a type is present,
                // giving text such as "(Rain) 35%" or " 35%".
                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    precip.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    // A null probability counts as "0"; the int cast truncates, so "0.357" becomes
                    // 35, and an unparsable value shows " 0".
                    precip.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    precip.append(" 0");
                }
                precip.append("%");

                rv.setTextViewText(R.id.tv_rain_probability, precip.toString());
                rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
                // 30 * 60 * 1000 = 1,800,000 ms, so data at least 30 minutes old is refreshed, but
                // only while a network is reachable; the stale values are still shown meanwhile.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000
                        && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                }
                // List contents and page refresh are bound only when weather exists; the no-data
                // branch leaves them untouched.
                bindListAdapters(context, rv, widgetId);
                AppUtils.refreshWidgetPage(context, widgetId);
            } else {
                // An address already in pendingAddressIds has a request under way, so no second
                // refresh is started for it.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId)
                        && UtilsLib.isNetworkConnect(context)) {
                    isNeedFetchData = true;
                    startRefreshService(context, address);
                }
                // With no weather there is no location zone, so date and time come from the device
                // clock.
                rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setTextViewText(R.id.tv_wind, "--");
                rv.setTextViewText(R.id.tv_rain_probability, "--");
                rv.setTextViewText(R.id.tv_humidity, "--");
                rv.setTextViewText(R.id.tv_uv_index, "--");
                // Same placeholder values as buildNotFoundViews, except that the address name set
                // above is kept.
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
            }

            PendingIntent refreshIntent = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            PendingIntent templateIntent = buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");
            // The refresh click uses the widget's own ID so each widget instance refreshes itself.
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            // Rows of the daily list share this template, so their clicks go through one intent
            // per widget.
            rv.setPendingIntentTemplate(R.id.widget_daily_list, templateIntent);


            //bind refresh button
            PendingIntent refreshAnimationIntent = buildActionIntent(context, 11, "fake");
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshAnimationIntent);
            // Visibility follows the loading flag, the same rule updateWidget applies on its own.
            if (WidgetStateHelper.isLoading(widgetId)) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // A fetch started above overrides the flag so the spinner shows at once.
            if (isNeedFetchData) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            //bind click open setting
            Intent launchIntent = new Intent(context, SettingActivity.class);
            // Using the widget ID as the action makes each widget's intent distinct under
            // Intent.filterEquals; with request code 0 and FLAG_UPDATE_CURRENT, widgets would
            // otherwise share one PendingIntent and overwrite each other's extras.
            launchIntent.setAction(String.valueOf(widgetId));
            launchIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK with NEW_TASK starts the settings screen in a fresh task, discarding any
            // activities already in that task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.rl_widget, contentIntent);
        }
        // Every path sends a full update, replacing whatever view set the widget showed before.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * Used when no address resolves; it shows the not-found label, dashes and the device clock,
     * and is returned without being pushed, leaving the caller to send it.
     */
    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }
        Intent launchIntent = new Intent(context, SettingActivity.class);
        launchIntent.setAction(String.valueOf(widgetId));
        // This path passes the widget ID as an extra instead of a location name, and its flags
        // omit CLEAR_TASK, unlike the data path.
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, contentIntent);
        return rv;
    }


}
