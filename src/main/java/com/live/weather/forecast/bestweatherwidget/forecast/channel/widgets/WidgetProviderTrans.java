/*
 * Renders a 3x2 transparent home-screen widget showing the clock, the date, the selected place and
 * its current weather. updateWidgetView resolves the place at the widget's stored position through
 * the shared widgetNavigator and reads its cached WeatherEntity. It then fills the weather child
 * of the view flipper, or, when no place resolves, uses the placeholder child built by
 * createPlaceholderViews. updateWidget is the light path: it only swaps the refresh icon and its
 * animated twin according to WidgetStateHelper.isLoading. When cached data is missing, or is at
 * least 30 minutes old with the network up, startRefreshService asks for new data.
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
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends BaseWidgetProvider {

    /**
     * Names this provider class itself as the class the base class works with.
     */
    @Override
    public Class getServiceClass() {
        return WidgetProviderTrans.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Returns the same 3x2 layout on every device, with no screen-mode variants.
     */
    public int getLayoutId(final Context context) {
        return R.layout.view_widget_trans_3x2;
    }

    /**
     * Only the two refresh icons change here. partiallyUpdateAppWidget merges these visibility
     * changes into the views already on screen, so the text, images and click intents set by
     * updateWidgetView stay in place.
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
        // The stored position for this widget id is turned into an Address. A null result means no
        // place exists at that position, which leads to the placeholder view.
        int widgetAddressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = widgetNavigator.resolveAddress(context, widgetAddressPosition, appWidgetId);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (currentAddress == null) {
            //Init default view widget
            remoteView = createPlaceholderViews(context, appWidgetId);
        } else {
            // The place's weather, not the placeholder's row, which the same layout also holds.
            remoteView.setDisplayedChild(R.id.vf_widget, 0);
            boolean refreshStarted = false;
            String addressId = ApplicationModules.getAddressId(currentAddress);
            WeatherEntity weatherData = widgetNavigator.getWeather(context, currentAddress);
            String day = DateFormatter.formatCurrentPattern(context, "EEE") + " " + DateFormatter.formatCurrentDate(context);
            // Device offset in milliseconds is the raw offset plus the DST savings when the
            // current moment falls in daylight time. For example, a +1h zone in summer with 1h of
            // DST gives 7200000.
            int timeZoneOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                timeZoneOffset += TimeZone.getDefault().getDSTSavings();
            }
            String currentTime = DateFormatter.formatCurrentTime(timeZoneOffset, "HH:mm");
            // The clock shows device-local time, as "hh:mm a" when timeFormat is exactly "12h" and
            // as "HH:mm" for any other value.
            remoteView.setTextViewText(R.id.tv_date_time, timeFormat.equals("12h") ? DateFormatter.formatCurrentTime(timeZoneOffset, "hh:mm a") : currentTime);
            remoteView.setTextViewText(R.id.tv_day_widget, day);
            remoteView.setTextViewText(R.id.tv_address_widget, currentAddress.getFormatted_address());
            if (weatherData != null) {
                int currentTimeOffset = timeZoneOffset;
                String currentTimeItem = "";
                try {
                    // The forecast's offset string is read as hours. For example, "5.5" gives 5.5
                    // * 3600000 = 19800000 ms. A value that throws while parsing sets the offset
                    // to 0 instead.
                    float timezone = Float.parseFloat(weatherData.getOffset());
                    timeZoneOffset = (int) (timezone * 60 * 60 * 1000);
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                    timeZoneOffset = 0;
                }
                // Whenever the parsed value differs from the device offset, the device offset is
                // restored. The hour keys below are therefore built in the device's zone either
                // way.
                if (timeZoneOffset != currentTimeOffset) {
                    timeZoneOffset = currentTimeOffset;
                }

                currentTimeItem = DateFormatter.formatCurrentTime(timeZoneOffset, "HH:mm");
                if (timeFormat.equals("12h")) {
                    currentTimeItem = DateFormatter.formatCurrentTime(timeZoneOffset, "hh:mm a");
                }
                // The "yyMMddHH" pattern turns any moment into a key for its clock hour, so two
                // times in the same hour give equal strings. The "currently" time is in seconds,
                // hence the multiplication by 1000, before it is keyed the same way.
                currentTime = DateFormatter.formatCurrentTime(timeZoneOffset, "yyMMddHH");
                String currentlyHourKey = DateFormatter.formatPattern(weatherData.getCurrently().getTime() * 1000L, timeZoneOffset, "yyMMddHH");
                // A null key, or one for a different hour, means the cached current conditions do
                // not belong to this hour. In that case the matching hourly entry is searched for
                // instead.
                if (currentlyHourKey == null || !currentTime.equals(currentlyHourKey)) {
                    DataHour currentWeather = null;
                    ArrayList<DataHour> currentHoursData = weatherData.getHourly().getData();
                    boolean hasCurrentItem = false;
                    // Takes the first non-null hourly entry whose key matches this hour. If none
                    // matches, no weather fields are set, so the fresh RemoteViews keeps its
                    // layout defaults until the refresh below brings a newer forecast.
                    for (int i = 0; i < currentHoursData.size(); i++) {
                        currentWeather = currentHoursData.get(i);
                        if (currentWeather != null) {
                            String hourKey = DateFormatter.formatPattern(currentWeather.getTime() * 1000L, timeZoneOffset, "yyMMddHH");
                            if (currentTime.equals(hourKey)) {
                                hasCurrentItem = true;
                                break;
                            }
                        }

                    }
                    // currentWeather is the matched entry only when hasCurrentItem is true. After
                    // a full loop with no match it holds the last element, which is not shown.
                    if (hasCurrentItem) {
                        remoteView.setTextViewText(R.id.tv_address_widget, currentAddress.getFormatted_address());
                        remoteView.setTextViewText(R.id.tv_summary_widget, AppUtils.formatSummary(currentWeather.getSummary(), context));
                        remoteView.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconRes(currentWeather.getIcon()));
                        if (temperatureUnit.equals("C")) {
                            // The value is rounded to whole degrees after conversion. For
                            // example, 71.6 becomes 22.0, then 22.
                            remoteView.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getTemperature())));
                            remoteView.setTextViewText(R.id.tv_temperature_type, "O C");
                        } else {
                            remoteView.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentWeather.getTemperature()));
                            remoteView.setTextViewText(R.id.tv_temperature_type, "O F");

                        }

                        // Passing null removes any bitmap previously set on the background image
                        // view.
                        remoteView.setImageViewBitmap(R.id.iv_background_widget, null);
                    }
                    // Age of the cached data in milliseconds. The threshold 1800000 equals 30 * 60
                    // * 1000.
                    long timeUpdate = System.currentTimeMillis() - weatherData.getUpdatedTime();
                    // If data is too old (30mins), refresh immediately: so it is when no hour of it
                    // is this one. Offline, the refresh would only end in this redraw again.
                    if (timeUpdate >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, currentAddress);
                    }
                } else {
                    // When "currently" falls in this hour, its summary, icon and temperature are
                    // shown directly. Rounding and the choice of unit follow the same rules as the
                    // hourly branch.
                    remoteView.setTextViewText(R.id.tv_address_widget, currentAddress.getFormatted_address());
                    remoteView.setTextViewText(R.id.tv_summary_widget, AppUtils.formatSummary(weatherData.getCurrently().getSummary(), context));
                    remoteView.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconRes(weatherData.getCurrently().getIcon()));
                    if (temperatureUnit.equals("C")) {
                        remoteView.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(weatherData.getCurrently().getTemperature())));
                        remoteView.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteView.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherData.getCurrently().getTemperature()));
                        remoteView.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    remoteView.setImageViewBitmap(R.id.iv_background_widget, null);
                    // This is the same 30-minute staleness rule, applied to data whose current
                    // conditions are still for this hour.
                    if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                        startRefreshService(context, currentAddress);
                    }
                }
            } else {
                // Start sync service to get new data.
                if (!WidgetStateHelper.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    // Skipped while this address id is already in pendingAddressIds, so repeated
                    // redraws do not start duplicate refreshes for one place. Setting
                    // refreshStarted lets this same redraw show the spinner at once.
                    startRefreshService(context, currentAddress);
                    refreshStarted = true;
                }
                // With no cached weather, the fields show dashes and the icons for an empty key
                // until a refresh brings data.
                remoteView.setTextViewText(R.id.tv_address_widget, "--");
                remoteView.setTextViewText(R.id.tv_summary_widget, "--");
                remoteView.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconRes(""));
                remoteView.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                remoteView.setTextViewText(R.id.tv_temperature_widget, "");
                remoteView.setTextViewText(R.id.tv_temperature_type, "");
            }
            // Each action intent is built for this widget id. The action strings join the package
            // prefix and the suffix with no separator.
            PendingIntent nextIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent previousIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");
            PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            remoteView.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            remoteView.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isLoading(appWidgetId));
            // Spinner visibility follows the widget's loading flag. The refreshStarted check below
            // then forces the spinner for a refresh begun during this call, whatever the flag
            // says.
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
            // PendingIntent matching compares actions but ignores extras. FLAG_UPDATE_CURRENT then
            // replaces the stored extras with the current ones.
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingSettingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.ll_widget, pendingSettingIntent);
        }
        // Both branches end in this single full update, which replaces the widget's whole view
        // tree with remoteView.
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

    /**
     * Shows the flipper's second child with a "location not found" label, dashes for every weather
     * value, a cloudy icon and the current device date and time.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans_3x2);
        views.setDisplayedChild(R.id.vf_widget, 1);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // In 12h mode, the AM/PM marker goes into its own text view. Otherwise that view is
        // blanked.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        // Unlike the place view, this intent carries the widget id extra instead of the place
        // name, and it leaves out FLAG_ACTIVITY_CLEAR_TASK.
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
