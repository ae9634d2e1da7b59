/*
 * Builds and pushes the views for a five-by-two home-screen weather widget. A full update resolves
 * the address chosen for the widget through the inherited `widgetNavigator`, reads its weather
 * entity and fills a `RemoteViews` with clock, date, temperatures, sunrise and sunset, humidity,
 * UV, wind and precipitation, or with dashes when no weather is stored yet. It also starts the
 * refresh service when data is missing or at least 30 minutes old. It then wires the next,
 * previous, refresh and settings click targets. The inherited `timeFormat`, `temperatureUnit` and
 * `addressCount` settings decide the clock style, the units and whether the arrows show.
 * `updateWidget` is a lighter path that only swaps the static refresh icon for its animated twin.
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

public class WidgetProvider_5x2 extends BaseWidgetProvider {

    @Override
    public Class getServiceClass() {
        return WidgetProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The modes are tested in a fixed order, large, then normal, then compact, so the first true
     * one wins if several hold. When none holds, the plain `view_widget_5x2` layout is kept.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_5x2;
        if (isLargeMode(context))  layout = R.layout.view_widget_5x2_note8;
        else if (isNormalMode(context)) layout = R.layout.view_widget_5x2_s8;
        else if (isCompactMode(context)) layout = R.layout.view_widget_5x2_hl;
        return layout;
    }

    /**
     * Only the two refresh views are changed here, so the rest of the widget keeps what the last
     * full update drew. While the widget is loading, the animated icon replaces the static one.
     */
    @Override
    public void updateWidget(Context context, int widgetID) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if(WidgetStateHelper.isLoading(widgetID)){
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update merges these visibility changes into the widget's current views instead
        // of replacing its whole layout.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetID, remoteView);
    }


    /**
     * Rebuilds the entire widget for one id and ends with a full `updateAppWidget`, which replaces
     * whatever the widget showed before.
     */
    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        // The navigator is created lazily once and reused by later calls.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }
        // The stored per-widget position is turned into an `Address`. A null result means there is
        // nothing to show, and the placeholder branch runs.
        int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, widgetID);
        Address widgetAddress = widgetNavigator.resolveAddress(context, addressPosition, widgetID);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (widgetAddress == null) {
            // The placeholder is built on the 4x2 layout and wires only the settings click. None
            // of the next, previous or refresh actions below are set in this case.
            remoteViews = buildPlaceholderViews(context, widgetID);
        } else {
            // This is set only when a refresh is started because no weather exists yet. It later
            // forces the refresh animation on, even if the loading state has not been recorded.
            boolean shouldRefresh = false;
            String addressID = ApplicationModules.getAddressId(widgetAddress);
            WeatherEntity weatherEntity = widgetNavigator.getWeather(context, widgetAddress);

            // The device clock is written first as a fallback. When weather exists, it is
            // overwritten with time in the address's zone.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            // The date label starts out in the device zone and is recomputed below in the weather
            // entity's zone when data is present.
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));

            remoteViews.setTextViewText(R.id.tv_widget_address_name, widgetAddress.getFormatted_address());
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));

            if (weatherEntity != null) {
                // The first daily entry is taken as today, which requires the daily list to hold
                // at least one item.
                DataDay today = weatherEntity.getDaily().getData().get(0);
                int parsedOffset = 0;
                int offsetTime;
                // The offset string is read as hours and converted to milliseconds. For example,
                // "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. A null or unparseable string
                // throws, leaves `parsedOffset` at 0 and lands in the catch.
                try {
                    //Time Zone
                    parsedOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // For the current address, the device zone is used: its raw offset plus DST
                    // savings while in daylight time. For example, a raw offset of -18,000,000
                    // plus 3,600,000 gives -14,400,000 ms.
                    if (widgetAddress.isCurrentAddress) {
                        offsetTime = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetTime += TimeZone.getDefault().getDSTSavings();
                        }
                        if (parsedOffset == offsetTime)
                            offsetTime = parsedOffset;
                    } else {
                        // Other addresses use the weather entity's zone id. `TimeZone.getTimeZone`
                        // returns GMT for an id it does not recognise, which gives an offset of 0.
                        TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        offsetTime = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetTime += tz.getDSTSavings();
                        }
                        if (parsedOffset == offsetTime)
                            offsetTime = parsedOffset;
                    }
                } catch (Exception e) {
                    // On any failure, the offset parsed from the entity is used, which is 0 if
                    // that parse itself failed.
                    offsetTime = parsedOffset;
                    DebugLog.loge(e);
                }

                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context,weatherEntity.getTimezone()));
                // Humidity arrives as a fraction. For example, 0.634 × 100 = 63.4, which rounds to
                // 63 and shows as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100d)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setTextViewText(R.id.tv_widget_address_name, widgetAddress.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, AppUtils.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));

                // Sunrise and sunset come as epoch seconds, so they are multiplied by 1000 before
                // being formatted with the millisecond offset. In 12h mode the hour and the am/pm
                // marker go to separate views, and 24h mode blanks the marker.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatPattern(today.getSunriseTime() * 1000L, offsetTime, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatPattern(today.getSunsetTime() * 1000L, offsetTime, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offsetTime, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(offsetTime, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatPattern(today.getSunriseTime() * 1000L, offsetTime, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatPattern(today.getSunsetTime() * 1000L, offsetTime, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offsetTime, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                }
                // In C mode, the stored value is first rounded to a whole degree, then converted,
                // then rounded again. In F mode, the stored value is shown rounded as is.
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
                // Clears any bitmap previously set on this background view.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                // Builds text such as "(label) 47%". The parenthesised type appears only when the
                // precip type is not "none", and it is followed by a space and the percentage. A
                // probability of "0.47" gives 47.0, which is cast down to 47. A null probability
                // counts as "0", and an unparseable one yields " 0%". With no type, the text keeps
                // its leading space.
                StringBuilder precipText = new StringBuilder();
                if (!AppUtils.isPrecipTypeNone(context, weatherEntity.getCurrently().getPrecipType())) {
                    precipText.append("(").append(AppUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    float chance = Float.parseFloat(precipProbability) * 100;

                    precipText.append(" ").append((int) chance);
                } catch (NumberFormatException ignored) {
                    precipText.append(" 0");
                }
                precipText.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, precipText.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

                // Data is stale after 1,800,000 ms (30 minutes). A refresh starts only while the
                // network is connected, and the stale values stay on screen until new data
                // arrives.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, widgetAddress);
                }
            } else {
                //Need Refresh
                if (!WidgetStateHelper.pendingAddressIds.contains(addressID) && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, widgetAddress);
                    shouldRefresh = true;
                }
                // Every weather field shows a dash, and the icon and background fall back to the
                // empty-key resources until data arrives.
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
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Each action is built for this widget's id, so the arrows and refresh button of one
            // widget act only on that widget.
            PendingIntent pendingIntentNext = buildActionIntent(context, widgetID, "com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT");
            PendingIntent pendingIntentPrevious = buildActionIntent(context, widgetID, "com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = buildActionIntent(context, widgetID, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

            // The animated refresh icon gets its own action, named "fake", with widget id 11,
            // separate from the real refresh action.
            PendingIntent fakePendingIntent = buildActionIntent(context, 11, "fake");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);

            // The arrows are hidden when at most one address exists, because there is nothing to
            // cycle through.
            if (addressCount <=1){
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            }else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            // The refresh icon follows the recorded loading state first. The `shouldRefresh` check
            // below can then override it to show the animation.
            if(WidgetStateHelper.isLoading(widgetID)){
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if(shouldRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent startActivityIntent = new Intent(context, SettingActivity.class);

            // Setting the widget id as the action makes each widget's intent distinct under
            // `Intent.filterEquals`. Otherwise every widget would share one `PendingIntent` under
            // request code 0, and `FLAG_UPDATE_CURRENT` would overwrite the shared extras.
            startActivityIntent.setAction(String.valueOf(widgetID));
            startActivityIntent.putExtra("KEY_LOCATION_WIDGET", widgetAddress.getFormatted_address());
            // `FLAG_ACTIVITY_NEW_TASK` is required to start an activity from outside an activity
            // context. Combined with `CLEAR_TASK`, it also clears any existing task before
            // `SettingActivity` opens.
            startActivityIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent startActivityPendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, startActivityPendingIntent);
        }

        appWidgetManager.updateAppWidget(widgetID, remoteViews);
    }


    /**
     * Fills the 4x2 layout with dashes, a cloudy icon, the current date and the device-clock time.
     * Only the settings tap is wired, and it passes the widget id as an extra instead of an
     * address name.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        // A weekday prefix such as "Mon, " is joined to the date formatted in the default zone.
        remoteView.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDefaultZoneDate(context,System.currentTimeMillis()));
        remoteView.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteView.setTextViewText(R.id.tv_widget_temp_unit,"");
        remoteView.setTextViewText(R.id.tv_widget_address_name,"--");
        remoteView.setTextViewText(R.id.tv_widget_temperature,"--");
        remoteView.setTextViewText(R.id.tv_widget_summary,"--");
        remoteView.setImageViewResource(R.id.iv_widget_summary,R.drawable.ic_cloudy_max);
        // Unlike the full update, 12h mode here puts the hour and the am/pm marker together in one
        // view and leaves the marker view blank.
        if (timeFormat.equals("12h")) {
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent startActivityIntent = new Intent(context, SettingActivity.class);

        // As in the full update, the per-widget action keeps each widget's settings
        // `PendingIntent` distinct.
        startActivityIntent.setAction(String.valueOf(appWidgetId));
        startActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent startActivityPendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.rl_widget, startActivityPendingIntent);
        return remoteView;
    }

}
