/*
 * Builds and pushes the RemoteViews for a 5x4 transparent home-screen weather widget.
 * updateWidgetView resolves the widget's address through a WidgetAddressNavigator and fills the
 * views from the stored WeatherEntity: current conditions, today's minimum and maximum, the clock
 * of the location, and rain and wind text. It also sets the click intents and list templates and
 * starts a refresh service when data is missing or at least 30 minutes old. When there is no
 * address it switches to buildNotFoundViews. updateWidget only swaps the refresh icon with its
 * animated twin to follow the loading state. temperatureUnit, timeFormat and widgetNavigator come
 * from BaseWidgetProvider and are read or set here.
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
 * Widget Transparent 5x4 home screen cell.
 */
public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
  @Override
  public Class getServiceClass() {
    return WidgetTransparentProvider_5x4.class;
  }

  @Override
  public int getRowCount() {
    return 4;
  }

  /**
   * The modes are tested in order (large, then normal, then compact), so the first true one wins;
   * if none is true the default layout stays.
   */
  public int getLayoutId(Context context) {
    int layoutId = R.layout.view_widget_transparent_5x4;
    if (isLargeMode(context)) {
      layoutId = R.layout.view_widget_transparent_5x4_note8;
    } else if (isNormalMode(context)) {
      layoutId = R.layout.view_widget_transparent_5x4_s8;
    } else if (isCompactMode(context)) {
      layoutId = R.layout.view_widget_transparent_5x4_hl;
    }
    return layoutId;
  }

  @Override
  public void updateWidget(Context context, int widgetId) {
    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
    if (WidgetStateHelper.isLoading(widgetId)) {
      views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
    }

    // A partial update merges only these visibility changes into the shown widget, leaving the
    // text and intents from updateWidgetView in place.
    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
  }

  @Override
  public void updateWidgetView(Context context, AppWidgetManager widgetManager, int widgetId) {
    // Created lazily and then kept in the inherited field for later calls.
    if (widgetNavigator == null) {
      widgetNavigator = new WidgetAddressNavigator();
    }
    int widgetAddressPosition = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
    Address address =
        widgetNavigator.resolveAddress(context, widgetAddressPosition, widgetId);
    RemoteViews views =
        new RemoteViews(context.getPackageName(), getLayoutId(context));
    boolean isRequestBackground = false;
    // With no address the fresh views are discarded, and none of the refresh, list or click wiring
    // below runs; the not-found views carry their own settings click.
    if (address == null) {
      views = buildNotFoundViews(context, widgetId);
    } else {
      String addressId = ApplicationModules.getAddressId(address);
      final WeatherEntity weather = widgetNavigator.getWeather(context, address);
      views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
      // First labelled with the device time zone; once weather exists the label is set again with
      // the forecast's zone.
      views.setTextViewText(R.id.tv_widget_day,
          getDateLabel(context, TimeZone.getDefault().getID()));
      int parsedOffset = 0;
      if (weather != null) {
        // Calculated timezone
        int zoneOffset = 0;
        try {
          // The offset is in hours, as text, and is converted to milliseconds. For example, "5.5"
          // gives 5.5 × 3,600,000 = 19,800,000 ms. A null or unparseable value leaves it at 0.
          try {
            parsedOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
          } catch (RuntimeException pe) {
            DebugLog.loge(pe);
          }
          // For the current address the zone offset is the device's raw offset plus its DST
          // savings when in daylight time. For other addresses it is the forecast zone's. For
          // example, a raw offset of 3,600,000 plus 3,600,000 DST gives 7,200,000 ms. Any
          // exception in this block falls back to parsedOffset.
          if (address.isCurrentAddress) {
            zoneOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
              zoneOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (parsedOffset == zoneOffset) {
              zoneOffset = parsedOffset;
            }
          } else {
            // TimeZone.getTimeZone returns GMT for an unknown id, so an unrecognised zone gives
            // offset 0 rather than an exception.
            TimeZone tzCurrent = TimeZone.getTimeZone(weather.getTimezone());
            zoneOffset = tzCurrent.getRawOffset();
            if (tzCurrent.inDaylightTime(Calendar.getInstance().getTime())) {
              zoneOffset += tzCurrent.getDSTSavings();
            }
            if (parsedOffset == zoneOffset) {
              zoneOffset = parsedOffset;
            }
          }
        } catch (Exception ex) {
          DebugLog.loge(ex);
          zoneOffset = parsedOffset;
        }
        views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weather.getTimezone()));
        views.setTextViewText(R.id.tv_summary,
            AppUtils.formatSummary(weather.getCurrently().getSummary(), context));
        views.setTextViewText(R.id.tv_humidity,
            String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
        views.setTextViewText(R.id.tv_uv_index,
            AppUtils.getUvIndexText(context, weather.getCurrently().getUvIndex()));
        views.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
        // Today is entry 0 of the daily data, which also supplies the minimum and maximum below.
        views.setImageViewResource(R.id.iv_moon_phases,
            AppUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

        // The "C" branch passes the rounded stored value through AppUtils.fahrenheitToCelsius and rounds
        // again. The other branch shows the stored value rounded.
        if (temperatureUnit.equals("C")) {
          views.setTextViewText(R.id.tv_temp,
              String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
          views.setTextViewText(R.id.tv_temp_max, String.valueOf(
              Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
          views.setTextViewText(R.id.tv_temp_min, String.valueOf(
              Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
        } else {
          views.setTextViewText(R.id.tv_temp,
              String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
          views.setTextViewText(R.id.tv_temp_max,
              String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
          views.setTextViewText(R.id.tv_temp_min,
              String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
        }

        // The time comes from zoneOffset, so it shows the location's clock; "12h" splits it into
        // hours and an AM/PM marker, while 24-hour mode leaves the marker empty.
        if (timeFormat.equals("12h")) {
          views.setTextViewText(R.id.tv_time,
              DateFormatter.formatCurrentTime(zoneOffset, "hh:mm"));
          views.setTextViewText(R.id.tv_time_type,
              DateFormatter.formatCurrentTime(zoneOffset, "a"));
        } else {
          views.setTextViewText(R.id.tv_time,
              DateFormatter.formatCurrentTime(zoneOffset, "HH:mm"));
          views.setTextViewText(R.id.tv_time_type, "");
        }

        StringBuilder rainBuilder = new StringBuilder();
        // The text is an optional "(label)" followed by " N%"; when the precip type counts as none
        // only " N%" remains, leading space included.
        if (!AppUtils.isPrecipTypeNone(context, weather.getCurrently().getPrecipType())) {
          rainBuilder.append("(")
              .append(AppUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType()))
              .append(")");
        }
        try {
          // A null probability counts as "0". The cast truncates: "0.357" becomes 35.7 and then
          // 35. Text that won't parse falls to 0 in the catch.
          int rainParse = (int) (Float.parseFloat(
              weather.getCurrently().getPrecipProbability() == null ? "0"
                  : weather.getCurrently().getPrecipProbability()) * 100);
          rainBuilder.append(" ").append(rainParse);
        } catch (NumberFormatException e) {
          rainBuilder.append(" ").append(0);
        }
        rainBuilder.append("%");
        views.setTextViewText(R.id.tv_rain_probability, rainBuilder.toString());
        views.setTextViewText(R.id.tv_wind,
            formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

        long time = System.currentTimeMillis();
        long lastUpdate = weather.getUpdatedTime();
        // Refresh when the data is at least 30 minutes old
        final boolean isStale = (time - lastUpdate >= 1800000L);
        // Stale data is still shown now; a refresh starts only when the network is up.
        if (isStale && UtilsLib.isNetworkConnect(context)) {
          startRefreshService(context, address);
        }
        // The list adapters are bound and the page refreshed only in this branch, where weather
        // exists.
        bindListAdapters(context, views, widgetId);
        AppUtils.refreshWidgetPage(context, widgetId);
      } else {
        // A refresh starts only if this address isn't already pending and the network is up;
        // isRequestBackground then forces the spinner on below.
        if (!WidgetStateHelper.pendingAddressIds.contains(addressId)
            && UtilsLib.isNetworkConnect(context)) {
          startRefreshService(context, address);
          isRequestBackground = true;
        }
        // Without weather, the date and time come from the device clock and every value shows
        // "--".
        views.setTextViewText(R.id.tv_widget_day,
            UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
          views.setTextViewText(R.id.tv_time,
              UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
          views.setTextViewText(R.id.tv_time_type,
              UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
          views.setTextViewText(R.id.tv_time,
              UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
          views.setTextViewText(R.id.tv_time_type, "");
        }
      }
      // The refresh icon gets a direct intent, while the two lists get templates that each row's
      // fill-in intent completes.
      PendingIntent refreshIntent =
          buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
      PendingIntent hourlyIntent =
          buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT");
      PendingIntent dailyIntent =
          buildActionIntent(context, widgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");

      views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
      views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
      views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
      views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
          buildActionIntent(context, 11, "fake"));

      if (WidgetStateHelper.isLoading(widgetId)) {
        views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
      }

      // Applied after the loading check so that a refresh started in this call shows the animation
      // even before WidgetStateHelper reports loading.
      if (isRequestBackground) {
        views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      }

      Intent intent = new Intent(context, SettingActivity.class);
      // Intents that differ only in extras match each other, so using the widget id as the action
      // keeps one PendingIntent per widget despite request code 0; FLAG_UPDATE_CURRENT replaces
      // its extras.
      intent.setAction(String.valueOf(widgetId));
      intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_SINGLE_TOP |
          Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
      views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT));
    }
    // A full update replaces the whole view set, either the filled views or the not-found views.
    widgetManager.updateAppWidget(widgetId, views);
  }

  /**
   * Shows the "location not found" label with "--" values and the device clock. A tap opens
   * SettingActivity with the widget id as an extra, not an address name, and without
   * FLAG_ACTIVITY_CLEAR_TASK.
   */
  public RemoteViews buildNotFoundViews(Context context, int widgetId) {
    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
    views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
    views.setTextViewText(R.id.tv_widget_day,
        UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
      views.setTextViewText(R.id.tv_time,
          UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
      views.setTextViewText(R.id.tv_time_type,
          UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
    } else {
      views.setTextViewText(R.id.tv_time,
          UtilsLib.getDateTime(System.currentTimeMillis(),  "HH:mm"));
      views.setTextViewText(R.id.tv_time_type, "");
    }

    Intent intent = new Intent(context, SettingActivity.class);
    intent.setAction(String.valueOf(widgetId));
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TOP);
    views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT));

    return views;
  }
}
