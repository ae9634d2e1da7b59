/*
 * Builds and pushes the RemoteViews for a 4x2 transparent home-screen weather widget through
 * AppWidgetManager. updateWidgetView gets the widget's saved address position and resolves it to
 * an address through a WidgetAddressNavigator. It then reads cached weather for that address and
 * fills in text and icons. When no weather is cached it shows "--" placeholders and may start a
 * refresh; when no address resolves it uses buildNotFoundViews instead. updateWidget only switches
 * between the static and animated refresh icons according to WidgetStateHelper's loading state,
 * while temperatureUnit, timeFormat and the display-mode checks come from BaseWidgetProvider.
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

public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        // Reports a height of two rows to the base class.
        return 2;
    }

    /**
     * The checks run in the order large, normal, compact, and the first match wins; if none match,
     * the plain 4x2 layout is kept. Both update paths use this id, so a change here affects both.
     */
    public int getLayoutId(Context context) {
        int layoutWidget = R.layout.view_widget_transparent_4x2;

        if (isLargeMode(context)) {
            layoutWidget = R.layout.view_widget_transparent_4x2_note8;
        } else if (isNormalMode(context)) {
            layoutWidget = R.layout.view_widget_transparent_4x2_s8;
        } else if (isCompactMode(context)) {
            layoutWidget = R.layout.view_widget_transparent_4x2_hl;
        }

        return layoutWidget;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // This RemoteViews carries only the two visibility changes, and partiallyUpdateAppWidget
        // merges them into the current widget. The text and click intents from the last full
        // update therefore stay in place.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateHelper.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateWidgetView(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The navigator is created on the first full update and reused by later calls on this
        // provider instance.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();

        // The position stored for this widget id selects which of the saved addresses the widget
        // shows.
        final int position = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // The not-found views replace the whole layout and skip everything that needs an
            // address, but they still reach updateAppWidget at the end.
            views = buildNotFoundViews(context, appWidgetId);
        } else {
            // shouldFetch records that this call itself started a refresh, so the animated icon is
            // shown even if the loading state has not been set yet.
            boolean shouldFetch = false;
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, address);


            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This first date uses the device time zone; when weather is present it is overwritten
            // with one for the weather entity's zone.
            views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));
            if (weatherEntity != null) {

                int parsedOffset = 0;
                int offset;
                try {
                    // The offset arrives as hours, possibly fractional, and becomes milliseconds:
                    // "5.5" gives 5.5 * 3,600,000 = 19,800,000. If parsing throws, parsedOffset is
                    // still 0 and the zone below still gives the offset.
                    try {
                        parsedOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }
                    // For the device's current address the offset is the device zone's raw offset,
                    // plus DST savings when now falls in daylight time; for example, a raw +1h
                    // with 1h DST gives 7,200,000 ms. Other addresses use the zone ID stored with
                    // the weather, and TimeZone.getTimeZone returns GMT, offset 0, for an ID it
                    // does not recognise.
                    if (address.isCurrentAddress) {
                        offset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += TimeZone.getDefault().getDSTSavings();
                        }


                        if (parsedOffset == offset) {
                            offset = parsedOffset;
                        }
                    } else {
                        TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        offset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += tz.getDSTSavings();
                        }
                        if (parsedOffset == offset) {
                            offset = parsedOffset;
                        }
                    }
                } catch (Exception exc) {
                    DebugLog.loge(exc);
                    offset = parsedOffset;
                }

                views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weatherEntity.getTimezone()));
                views.setTextViewText(R.id.tv_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is stored as a fraction, so 0.64 rounds to 64 and is shown as "64%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");

                views.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));

                views.setImageViewResource(R.id.iv_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                // Stored temperatures are rounded to whole Fahrenheit first. For "C" they then go
                // through AppUtils.fahrenheitToCelsius and are rounded again, so 71.6 becomes 72
                // before conversion; any other unit shows the rounded Fahrenheit value.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The time is formatted with the computed offset, so it is the address's local
                // time rather than the device's. The "12h" setting puts the AM/PM marker in its
                // own view, and the 24-hour format empties that view.
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offset, "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // The rain text is the precipitation label in parentheses when the type is not
                // "none", followed by the probability as a percentage. For example, probability
                // "0.35" gives "(label) 35%", or " 35%" with no type. A null probability counts as
                // "0", and an unparsable one appends " 0".
                StringBuilder rainInfo = new StringBuilder();
                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    rainInfo.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    rainInfo.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
                } catch (NumberFormatException e) {
                    rainInfo.append(" ").append("0");
                }

                rainInfo.append("%");
                views.setTextViewText(R.id.tv_rain_probability, rainInfo.toString());
                views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
                // Cached weather older than 30 minutes (1,800,000 ms) starts a background refresh
                // when the network is connected, and the older data stays on screen until the
                // widget is redrawn.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                }
            } else {
                // An address already listed in pendingAddressIds is not fetched again, so repeated
                // updates while a fetch is running start no duplicate refresh.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                    shouldFetch = true;
                }
                // Without weather, the date and time below come from the device clock and zone,
                // because no address offset is known.
                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, "--");

                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");

                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");

                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // The static refresh icon sends this widget's refresh action through the base class
            // helper.
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH"));

            // Placeholder action for the animated refresh icon
            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

            // This repeats the toggle from updateWidget so that a full update, which replaces
            // every view, shows the same refresh icon state.
            if (WidgetStateHelper.isLoading(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This overrides the toggle above when this call has just started a fetch.
            if (shouldFetch) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Tapping the widget opens SettingActivity. Setting the action to the widget id makes
            // each widget's intent differ under Intent.filterEquals, so with request code 0 and
            // FLAG_UPDATE_CURRENT the widgets do not share and overwrite one PendingIntent.
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());

            // These flags open the activity as a new task and clear any task it already had.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);


            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * These views always use the base 4x2 layout whatever the display mode. They show "--"
     * everywhere, and only the widget body gets a click action.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        // The address slot shows the not-found label instead of a place name.
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        // The date and time in these views use the device clock and zone, because there is no
        // address to take an offset from.
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");

        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");

        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");

        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // This intent passes the widget id instead of an address name, and its flags leave out
        // CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        // The caller, updateWidgetView, pushes these views with updateAppWidget.
        return views;
    }
}
