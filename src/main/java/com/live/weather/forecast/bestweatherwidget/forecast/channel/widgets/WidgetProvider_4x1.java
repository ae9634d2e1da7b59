/*
 * Renders a 4x1 home-screen widget showing the clock, the date, the place name and the current
 * weather for the place selected on that widget. updateWidgetView resolves the place through the
 * shared widgetNavigator and fills the view from the cached WeatherEntity. When nothing is cached
 * it shows dashes and starts a refresh, and when no place resolves it falls back to
 * createPlaceholderViews. getLayoutId picks the layout from the device's screen mode, while
 * updateWidget only toggles the refresh icon and its animated twin as a partial update. The clock
 * style, the temperature unit and the arrow visibility follow the base class fields timeFormat,
 * temperatureUnit and addressCount.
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

public class WidgetProvider_4x1 extends BaseWidgetProvider {

    /**
     * Names this provider class itself as the class the base class works with.
     */
    @Override
    public Class getServiceClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Checks the screen modes in order: large, then normal, then compact. The first true check
     * wins, and the plain 4x1 layout is used when none holds.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x1;
        if (isLargeMode(context)) {
            layoutId = R.layout.view_widget_4x1_note8;
        } else if (isNormalMode(context)) {
            layoutId = R.layout.view_widget_4x1_s8;
        } else if (isCompactMode(context)) {
            layoutId = R.layout.view_widget_4x1_hl;
        }
        return layoutId;
    }

    /**
     * Only the two refresh icons change here. partiallyUpdateAppWidget merges these visibility
     * changes into the views already shown, so the rest of the widget stays as updateWidgetView
     * left it.
     */
    @Override
    public void updateWidget(final Context context, final int appWidgetId) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateHelper.isLoading(appWidgetId)) {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteView);
    }

    @Override
    public void updateWidgetView(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The navigator is created on the first full update and then kept in the shared field for
        // later calls.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }
        // Turns the widget's stored position into an Address. A null result means there is no
        // place to show, which leads to the placeholder view.
        int widgetAddressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = widgetNavigator.resolveAddress(context, widgetAddressPosition, appWidgetId);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (currentAddress == null) {
            //Init default view widget
            remoteView = createPlaceholderViews(context, appWidgetId);
        } else {
            boolean refreshStarted = false;
            String addressId = ApplicationModules.getAddressId(currentAddress);
            WeatherEntity weatherData = widgetNavigator.getWeather(context, currentAddress);
            // Stays 0 unless cached weather exists. Until then the clock below shows device-local
            // time through UtilsLib.
            int timeZoneOffset =  0;
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteView.setTextViewText(R.id.tv_widget_hour_type, "");
            // In 12h mode, the time and the AM/PM marker go into separate views. Otherwise the
            // marker view keeps the blank set just above.
            if (timeFormat.equals("12h")) {
                remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteView.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }


            // The date label is first built for the device's zone id, then rebuilt for the
            // forecast's zone once weather is present.
            remoteView.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
            remoteView.setTextViewText(R.id.tv_widget_address_name, currentAddress.getFormatted_address());
            remoteView.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
            if (weatherData != null) {
                // currentTimeOffset takes the forecast offset in milliseconds, so "-4" gives
                // -14400000. For the device's current-location address, the shown offset is the
                // device zone's raw offset plus DST savings. For any other address, it is the
                // offset of the forecast's named zone, again with DST when it applies.
                int currentTimeOffset = timeZoneOffset;
                try {
                    float timezone = Float.parseFloat(weatherData.getOffset());
                    currentTimeOffset = (int) (timezone * 60 * 60 * 1000);
                    if (currentAddress.isCurrentAddress) {
                        timeZoneOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (currentTimeOffset == timeZoneOffset)
                            timeZoneOffset = currentTimeOffset;
                    } else {
                        // An unknown zone id makes TimeZone.getTimeZone return GMT, giving offset
                        // 0 without an exception. A null id throws and lands in the catch below.
                        TimeZone tz = TimeZone.getTimeZone(weatherData.getTimezone());
                        timeZoneOffset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffset += tz.getDSTSavings();
                        }
                        if (currentTimeOffset == timeZoneOffset)
                            timeZoneOffset = currentTimeOffset;
                    }
                } catch (Exception ex) {
                    // If parsing failed, currentTimeOffset is still 0, so the clock uses offset 0.
                    // A failure after a successful parse keeps the forecast's own offset.
                    timeZoneOffset = currentTimeOffset;
                    DebugLog.loge(ex);
                }


                remoteView.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weatherData.getTimezone()));
                // Redraws the clock with the chosen offset, replacing the device-time text set
                // earlier. The 12h branch again splits the time from the AM/PM marker.
                remoteView.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timeZoneOffset, "HH:mm"));
                remoteView.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    remoteView.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timeZoneOffset, "hh:mm"));
                    remoteView.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(timeZoneOffset, "a"));
                }
                remoteView.setTextViewText(R.id.tv_widget_address_name, currentAddress.getFormatted_address());
                remoteView.setTextViewText(R.id.tv_widget_summary, AppUtils.formatSummary(weatherData.getCurrently().getSummary(), context));
                // The status icon comes from getIconResource, which receives both the summary text
                // and the icon key. The background comes from the icon key alone.
                remoteView.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
                remoteView.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherData.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit value is rounded to a whole number before conversion, and the
                    // Celsius result is rounded again. The Celsius text therefore derives from the
                    // rounded Fahrenheit value, not the raw one.
                    remoteView.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                    remoteView.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteView.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                    remoteView.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }
                remoteView.setImageViewBitmap(R.id.iv_background_widget, null);
                // Precipitation type and probability
                StringBuilder extraInfo = new StringBuilder();
                // A bracketed precipitation type label is added only when the type is not the
                // "none" value.
                if (!AppUtils.isPrecipTypeNone(context, weatherData.getCurrently().getPrecipType())) {
                    extraInfo.append("(")
                            .append(AppUtils.getPrecipTypeLabel(context, weatherData.getCurrently().getPrecipType()))
                            .append(")");
                }

                try {
                    // The probability is read as a fraction: null counts as "0", and "0.5" gives
                    // 50 after the int cast. A string that does not parse appends 0 instead.
                    String strPrecipProbability = weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability();
                    int precipProbability = (int) (Float.parseFloat(strPrecipProbability) * 100);
                    extraInfo.append(" ").append(precipProbability);
                } catch (NumberFormatException ex) {
                    extraInfo.append(" ").append(0);
                }

                // The built text looks like "(label) 50%", or " 50%" when no type label was added.
                extraInfo.append("%");

                // Age of the cached data in milliseconds, checked against 1800000, which is 30 *
                // 60 * 1000.
                long timeUpdate = System.currentTimeMillis() - weatherData.getUpdatedTime();
                // If data is too old (30mins), refresh immediately.
                if (timeUpdate >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, currentAddress);
                }
            } else {
                // Start sync service to get new data.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                    // Skipped while this address id is already in pendingAddressIds, so repeated
                    // redraws do not start duplicate refreshes. The network must also be
                    // connected. refreshStarted lets this same redraw show the spinner at once.
                    if (UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, currentAddress);
                        refreshStarted = true;
                    }
                }
                // With nothing cached, the fields show dashes and the icons for an empty key until
                // a refresh brings data.
                remoteView.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteView.setTextViewText(R.id.tv_widget_summary, "--");
                remoteView.setImageViewResource(R.id.iv_widget_summary, AppUtils.getWeatherIconRes(""));
                remoteView.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                remoteView.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteView.setTextViewText(R.id.tv_widget_temp_unit, "");
            }
            // Each action intent is built for this widget id. The action strings join the package
            // prefix and the suffix with no separator.
            PendingIntent nextIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent previousIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");
            PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            remoteView.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            remoteView.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

            PendingIntent fakeIntent = buildActionIntent(context, 11, "fake");
            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

            // The next and previous arrows are hidden when addressCount is 0 or 1, so they appear
            // only when there are at least two places to cycle through.
            if (addressCount <= 1) {
                remoteView.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteView.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // Spinner visibility follows the loading flag. The refreshStarted check below forces
            // the spinner for a refresh begun during this call, whatever the flag says.
            if (WidgetStateHelper.isLoading(appWidgetId)) {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);

            }
            if (refreshStarted) {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Tapping the widget body opens SettingActivity with the place name as an extra. Using
            // the widget id as the action keeps each widget's PendingIntent distinct, because
            // matching ignores extras. FLAG_UPDATE_CURRENT refreshes the stored extras.
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingSettingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.rl_widget, pendingSettingIntent);
        }

        // Both branches end in this single full update, which replaces the widget's whole view
        // tree.
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

    /**
     * Uses the plain 4x1 layout on every device, not the screen-mode variant that getLayoutId
     * picks. It fills every weather field with dashes and a cloudy icon.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
        // The date reads as the short day name followed by the default-zone date from
        // DateFormatter.
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ")+DateFormatter.formatDefaultZoneDate(context,System.currentTimeMillis()));
        views.setTextViewText(R.id.tv_widget_hour_type,"");
        views.setTextViewText(R.id.tv_widget_temp_unit,"");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        // Unlike the place view, the 12h time here is a single string with its AM/PM marker, and
        // the separate marker view stays empty.
        if (timeFormat.equals("12h"))
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        // This intent carries the widget id extra instead of the place name, and it leaves out
        // FLAG_ACTIVITY_CLEAR_TASK.
        Intent intent = new Intent(context, SettingActivity.class);

        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingSettingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingSettingIntent);
        return views;
    }
}
