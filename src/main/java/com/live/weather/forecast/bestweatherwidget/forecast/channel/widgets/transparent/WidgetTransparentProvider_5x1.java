/*
 * Builds and pushes the home-screen views for the single-row 5x1 transparent weather widget of one
 * widget id. updateWidgetView resolves the widget's address through WidgetStateHelper and
 * WidgetAddressNavigator, then shows the summary, icon, temperatures and local clock from the
 * saved weather. With no saved weather it shows "--" placeholders and may start a refresh, and
 * with no address it uses buildErrorViews. This layout has no humidity, UV, moon, rain, wind or
 * list views, so only a refresh intent and a settings tap are wired. updateWidget only swaps the
 * refresh icon and its spinner, based on the shared loading flag.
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
public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Mode checks run in the order large, normal, compact, and the first that matches picks the
     * layout; otherwise the plain 5x1 layout is used. Every RemoteViews built here uses this id,
     * so partial and full updates target the same tree.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_transparent_5x1;
        if (isLargeMode(context))
            layout = R.layout.view_widget_transparent_5x1_note8;
        else if (isNormalMode(context))
            layout = R.layout.view_widget_transparent_5x1_s8;
        else if (isCompactMode(context))
            layout = R.layout.view_widget_transparent_5x1_hl;
        return layout;
    }

    /**
     * Only the two icon visibilities are sent. partiallyUpdateAppWidget merges them into the
     * current views, leaving the texts and intents from the last full update untouched.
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
        // Created lazily and kept on this provider instance for later updates.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();
        int widgetAddressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        // A null address means nothing was found for the stored position, and it selects the error
        // views below.
        Address address = widgetNavigator.resolveAddress(context, widgetAddressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // The layout built above is discarded. The error views wire only the settings tap, not
            // the refresh or spinner intents.
            remoteViews = buildErrorViews(context, appWidgetId);
        } else {
            String addressID = ApplicationModules.getAddressId(address);
            // Becomes true only when this call starts a refresh because no weather is saved. It is
            // used later to force the spinner.
            boolean isLoadingAfter = false;
            WeatherEntity savedWeather = widgetNavigator.getWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));
            if (savedWeather != null) {
                //set time
                int timeOffset = 0;
                try {
                    // The offset text is in hours: "-3" becomes -3*3,600,000 = -10,800,000 ms. A
                    // null or bad value leaves timeOffset at 0, and the zone below still sets it.
                    try {
                        timeOffset = (int) (Float.parseFloat(savedWeather.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }
                    // For the current location, the device zone wins over the parsed offset. For
                    // example, a raw offset of -18,000,000 plus DST savings of 3,600,000 gives
                    // -14,400,000 ms during daylight time.
                    if (address.isCurrentAddress) {
                        int deviceOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            deviceOffset += TimeZone.getDefault().getDSTSavings();
                        if (timeOffset != deviceOffset) {
                            timeOffset = deviceOffset;
                        }
                    } else {
                        // An unknown zone ID makes TimeZone.getTimeZone return GMT, which gives 0.
                        // A null ID throws, and the outer catch keeps the parsed offset.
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
                //set icon summary
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(savedWeather.getCurrently().getSummary(), savedWeather.getCurrently().getIcon()));
                //set temp
                if (temperatureUnit.equals("C")) {
                    // Saved temperatures are taken as Fahrenheit, since the other branch shows
                    // them unchanged. Each value is rounded to whole degrees, converted, and
                    // rounded again. Max and min come from the first daily entry, which must
                    // exist.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(savedWeather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // The outer round leaves the already whole number unchanged, so 71.6 shows as
                    // 72.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(savedWeather.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(savedWeather.getDaily().getData().get(0).getTemperatureMin()))));

                }

                if (timeFormat.equals("12h")) {
                    // timeOffset is in ms, and is 0 when the offset could not be parsed.
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(timeOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }


                //call service get new weather if old weather in saved >= 30 minutes
                if (System.currentTimeMillis() - savedWeather.getUpdatedTime() >= 30 * 60 * 1000) {
                    // 30*60*1000 = 1,800,000 ms. Data saved 31 minutes ago triggers
                    // startRefreshService when online, while data saved 25 minutes ago does not.
                    // Offline, old values stay shown.
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, address);
                    }
                }

            } else {
                // No new startRefreshService call is made for an address already in
                // pendingAddressIds or when there is no network. In those cases isLoadingAfter
                // stays false.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressID)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        isLoadingAfter = true;
                        startRefreshService(context, address);
                    }
                }
                //set data default
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // Only the fields this layout has are reset to "--". The clock falls back to the
                // device time.
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // Only the refresh icon and the spinner get click intents here, since this layout has
            // no hourly or daily lists.
            PendingIntent updatePendingIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, updatePendingIntent);
            // The spinner uses a separate intent with request code 11 and action "fake", so
            // tapping it while loading does not send the refresh action.
            PendingIntent pendingIntent = buildActionIntent(context, 11, "fake");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingIntent);
            // The stored loading flag picks the visible icon. isLoadingAfter can then override it,
            // so a refresh begun during this call shows the spinner straight away.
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
            // The action differs per widget id, and PendingIntent matching compares actions but
            // not extras. Each widget therefore keeps its own settings intent, and
            // FLAG_UPDATE_CURRENT cannot overwrite one widget's address with another's.
            activityIntent.setAction(String.valueOf(appWidgetId));
            activityIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, activityPendingIntent);
        }
        // Replaces the full view tree for this widget, whether normal or error views were built.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Fills the not-found label, "--" placeholders and the device clock. Because class, action and
     * request code 0 match the normal settings intent for this widget, both share one
     * PendingIntent. FLAG_UPDATE_CURRENT then keeps only the extras of the latest build, so
     * EXTRA_APPWIDGET_ID and KEY_LOCATION_WIDGET replace each other.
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
