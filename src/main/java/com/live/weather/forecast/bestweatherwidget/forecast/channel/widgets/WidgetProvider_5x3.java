/*
 * Draws the 5x3 home-screen weather widget. updateWidgetView first resolves the widget's address
 * through WidgetAddressNavigator. It then fills a RemoteViews with the cached WeatherEntity, or
 * with "--" placeholders while a refresh is started, and attaches click actions before pushing the
 * whole view with updateAppWidget. When no address exists, the separate layout from buildEmptyView
 * is pushed instead. updateWidget is the light path: it only swaps the refresh icon and its
 * spinner through a partial update.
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
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {
    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The display modes are checked in a fixed order (large, then normal, then compact), so the
     * first match wins; when none matches, the plain 5x3 layout stays.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_5x3;
        if (isLargeMode(context)) {
            layoutId = R.layout.view_widget_5x3_note8;
        } else if (isNormalMode(context)) {
            layoutId = R.layout.view_widget_5x3_s8;
        } else if (isCompactMode(context)) {
            layoutId = R.layout.view_widget_5x3_hl;
        }
        return layoutId;
    }

    @Override
    public Class getServiceClass() {
        // Returns this provider class itself. That fits WidgetAddressNavigator.updateWidgets,
        // which uses one class both as the broadcast target and to list the widget ids.
        return WidgetProvider_5x3.class;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.getLayoutId(context));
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
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on the first draw and then reused.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }
        int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        // resolveAddress also saves the clamped position, so an index left stale by removed
        // addresses is corrected before anything is drawn.
        Address address = widgetNavigator.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.getLayoutId(context));


        if (address == null) {
            remoteViews = buildEmptyView(context, appWidgetId);
        } else {
            boolean needsRefresh = false;
            String locationId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);


            // The device clock fills the time first; with cached weather it is overwritten below
            // by the address's local time. The 12h branch switches to "hh:mm" plus the AM/PM
            // marker from pattern "a".
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, this.getDateLabel(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            //Bg
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));


            if (weatherEntity != null) {

                int addressOffset = 0;
                int zoneOffset;
                DataDay day = weatherEntity.getDaily().getData().get(0);
                try {
                    // The entity offset is hours as text, scaled to milliseconds: "5.5" gives 5.5
                    // × 3,600,000 = 19,800,000 ms.
                    addressOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // The device's current address takes its offset from the device time zone,
                    // while other addresses use the entity's zone id. In both cases the DST
                    // savings are added while that zone is in daylight time, e.g. 3,600,000 +
                    // 3,600,000 for a one-hour zone in summer.
                    if (address.isCurrentAddress) {
                        zoneOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            zoneOffset = zoneOffset + TimeZone.getDefault().getDSTSavings();
                        }
                        if (addressOffset == zoneOffset) zoneOffset = addressOffset;
                    } else {
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        zoneOffset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            zoneOffset = zoneOffset + timeZone.getDSTSavings();
                        }
                        if (addressOffset == zoneOffset) zoneOffset = addressOffset;
                    }

                } catch (Exception e) {
                    // If any step throws, the clock and sun times fall back to addressOffset,
                    // which is still 0 when the offset string itself failed to parse.
                    zoneOffset = addressOffset;
                    DebugLog.loge(e);
                }


                // The date label is recomputed in the address's zone, replacing the device-zone
                // label set earlier.
                remoteViews.setTextViewText(R.id.tv_widget_date, this.getDateLabel(context, weatherEntity.getTimezone()));
                // Humidity arrives as a fraction, so 0.63 is shown as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, this.getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                //Update Background
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));

                if (timeFormat.equals("12h")) {
                    // Sunrise and sunset are in seconds and are scaled by 1000 before formatting
                    // with zoneOffset; the long literal keeps that multiplication in long
                    // arithmetic.
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatPattern(day.getSunriseTime() * 1000L, zoneOffset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatPattern(day.getSunsetTime() * 1000L, zoneOffset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(zoneOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(zoneOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatPattern(day.getSunriseTime() * 1000L, zoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatPattern(day.getSunsetTime() * 1000L, zoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(zoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                }

                // Temperatures are handled as Fahrenheit. For "C" the value is rounded, passed
                // through AppUtils.fahrenheitToCelsius and rounded again, so 71.6 is converted as
                // 72. Any other unit shows the rounded value with "F". Max and min come from the
                // first daily entry, the same day as sunrise and sunset.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                //Show BG Transparent
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                // Builds text such as "(<label>) 40%" from probability "0.4". With no
                // precipitation type it reads " 40%", and a null probability counts as "0".
                StringBuilder rainStr = new StringBuilder();

                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    rainStr.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }

                try {
                    // The int cast truncates, so "0.456" shows 45; text that is not a number shows
                    // 0.
                    rainStr.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainStr.append(" 0");
                }
                rainStr.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, rainStr.toString());

                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));


                //Auto update if needed
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1000 * 60 * 30) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, address);
                    }
                }

                // Only this cached-weather path binds the list adapters and calls
                // refreshWidgetPage.
                this.bindListAdapters(context, remoteViews, appWidgetId);
                AppUtils.refreshWidgetPage(context, appWidgetId);
            } else {
                // Without cached weather, a refresh starts only for an address not yet in
                // pendingAddressIds, and only when online. needsRefresh then forces the spinner on
                // further down.
                if (!WidgetStateHelper.pendingAddressIds.contains(locationId) && UtilsLib.isNetworkConnect(context)) {
                    this.startRefreshService(context, address);
                    needsRefresh = true;
                }
                // Every data field, including the address name, shows "--". The icon and
                // background use what AppUtils returns for an empty key.
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, AppUtils.getWeatherIconRes(""));
                //Update BG
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            //Set Actions
            PendingIntent nextIntent = this.buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            // Next, previous and refresh each get a broadcast PendingIntent tied to this widget
            // id. The hourly and daily lists get templates that each list item completes with its
            // own fill-in intent on click.
            PendingIntent previousIntent = this.buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");
            PendingIntent refreshIntent = this.buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            PendingIntent nextHourly = this.buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT");
            PendingIntent nextDaily = this.buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");
            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, nextHourly);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, nextDaily);

            // The spinner gets its own click intent, separate from refreshIntent, built with widget
            // id 11 and action "fake".
            PendingIntent fakeIntent = this.buildActionIntent(context, 11, "fake");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

            // The arrows appear only when there is more than one address to step through.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // The stored loading state chooses between the refresh icon and the spinner.
            // needsRefresh is applied afterwards, so a refresh started during this draw shows the
            // spinner whatever that state says.
            if (WidgetStateHelper.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if (needsRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }


            // Intents are compared by action, not by extras. Because all widgets share request
            // code 0, the widget id as action keeps one PendingIntent per widget; otherwise
            // FLAG_UPDATE_CURRENT would overwrite a shared location extra.
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK starts SettingActivity in a fresh task, dropping
            // any activities already in it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }

        // A full update; when there is no address, this pushes the empty layout from
        // buildEmptyView.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Used when the address list is empty, so the date and time come from the device clock and
     * zone. A tap opens SettingActivity with EXTRA_APPWIDGET_ID, and the widget id as action keeps
     * each widget's PendingIntent separate.
     */
    public RemoteViews buildEmptyView(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The date DateFormatter gives, prefixed with the weekday.
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDefaultZoneDate(context, System.currentTimeMillis()));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }


}
