/*
 * Renders a transparent 4x3 weather widget from stored weather for the address the widget points
 * at, and picks a layout variant from the display mode. updateWidgetView is the full render. It
 * resolves the address through the shared widgetNavigator and fills in conditions, temperatures,
 * local time, precipitation and wind. It also wires the click intents and replaces the widget's
 * contents. updateWidget only swaps the refresh icon and its animation through a partial update.
 * Unit and clock format come from the inherited temperatureUnit and timeFormat fields.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {
    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Modes are checked in order (large, normal, compact), so if more than one is true the first
     * wins. If none is true, the default 4x3 layout is kept.
     */
    public int getLayoutId(Context context) {
        int layoutId =R.layout.view_widget_transparent_4x3;
        if (isLargeMode(context)){
            layoutId = R.layout.view_widget_transparent_4x3_note8;
        }else if (isNormalMode(context)){
            layoutId = R.layout.view_widget_transparent_4x3_s8;
        }else if (isCompactMode(context)){
            layoutId= R.layout.view_widget_transparent_4x3_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // Only the two refresh views are set here. partiallyUpdateAppWidget merges them into the
        // existing widget, so the text and images from the last full update stay. Exactly one of
        // the two icons is visible at a time.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if(WidgetStateHelper.isLoading(appWidgetId)){
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else{
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WeatherEntity weather=null;
        boolean needFetch = false;
        // The navigator is created on first use and then reused by later calls on this provider
        // instance.
        if(widgetNavigator==null){
            widgetNavigator = new WidgetAddressNavigator();
        }
        int position = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The label is first set with the device zone. It is overwritten at the weather branch,
        // and the whole views object is replaced when no address resolves.
        views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, TimeZone.getDefault().getID()));
        if(address == null) {
            views = buildNotFoundViews(context, appWidgetId);
        }else{
            // This id is used only in the no-weather branch, to see whether a fetch for this
            // address is already pending.
            String addressId= ApplicationModules.getAddressId(address);
            weather = widgetNavigator.getWeather(context, address);
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) {
                int  offsetTimezone=0;
                try {
                    // The offset string is in hours. For example, "5.5" gives 5.5 * 3,600,000 =
                    // 19,800,000 ms. If parsing throws, the offset stays 0 until the zone below
                    // sets it.
                    try {
                        offsetTimezone=(int)(Float.parseFloat(weather.getOffset())*60*60*1000);
                    } catch (RuntimeException pe) {
                        DebugLog.loge(pe);
                    }
                    // The zone lookups below replace the parsed offset whenever they succeed, so
                    // the parsed value survives only if a lookup throws. Example: a device at
                    // UTC+1 during daylight time gives a raw offset of 3,600,000 plus DST savings
                    // of 3,600,000, which is 7,200,000 ms.
                    if (address.isCurrentAddress){
                        int current=TimeZone.getDefault().getRawOffset();
                        if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
                            current+=TimeZone.getDefault().getDSTSavings();
                        }
                        if(offsetTimezone!=current){
                            offsetTimezone=current;
                        }
                    }else {
                        // TimeZone.getTimeZone returns GMT for an unrecognized ID, which gives an
                        // offset of 0 with no exception. If anything here throws, the outer catch
                        // logs it and keeps the offset computed so far.
                        TimeZone timeZone=TimeZone.getTimeZone(weather.getTimezone());
                        int current=timeZone.getRawOffset();
                        if(timeZone.inDaylightTime(Calendar.getInstance().getTime())){
                            current+=timeZone.getDSTSavings();
                        }
                        if(offsetTimezone!=current){
                            offsetTimezone=current;
                        }
                    }
                }catch(Exception e){
                    DebugLog.loge(e);
                }
                views.setTextViewText(R.id.tv_widget_day, getDateLabel(context,weather.getTimezone()));
                views.setTextViewText(R.id.tv_summary, AppUtils.formatSummary(weather.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a percent. For example, 0.634 becomes 63.4,
                // which rounds to "63%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexText(context, weather.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // The moon phase comes from the first daily entry. This line is outside any try,
                // so an empty daily list or a non-numeric phase throws out of the whole update.
                views.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // Values are rounded once before AppUtils.fahrenheitToCelsius and again after. Other units
                // show the rounded source value.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                }else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // In 12h mode the time and the AM/PM marker go to separate views. In 24h mode the
                // marker view is cleared so an old "AM"/"PM" doesn't linger. offsetTimezone is in
                // milliseconds.
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offsetTimezone, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offsetTimezone, "a"));
                }else {
                    views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offsetTimezone, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type,"");
                }
                // Builds a label such as "(Rain) 40". When the precip type counts as none, the
                // parenthesized part is skipped and the text starts with a space, as in " 40%".
                StringBuilder builder = new StringBuilder();
                if (!AppUtils.isPrecipTypeNone(context, weather.getCurrently().getPrecipType())) {
                    builder.append("(").append(AppUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType())).append(")");
                }
                try {
                    // A null probability is treated as "0", and a non-numeric one falls to the
                    // catch and shows 0. The cast truncates after scaling, so "0.4" becomes 40.
                    int precipProbability=(int)(Float.parseFloat(weather.getCurrently().getPrecipProbability()==null?"0":weather.getCurrently().getPrecipProbability())*100);
                    builder.append(" ").append(precipProbability);
                }catch (NumberFormatException e){
                    builder.append(" ").append(0);
                }
                builder.append("%");
                views.setTextViewText(R.id.tv_rain_probability, builder.toString());
                views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                long now = System.currentTimeMillis();
                // A refresh starts only when the stored data is at least 30 minutes old (1,800,000
                // ms) and the network is connected. Otherwise the cached values are shown as they
                // are.
                if (now - weather.getUpdatedTime() >= 1000 * 60 * 30 && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context,address);
                }
                bindListAdapters(context,views,appWidgetId);
                AppUtils.refreshWidgetPage(context, appWidgetId);
            } else {
                // Skipping addresses already in pendingAddressIds keeps repeated updates from
                // starting duplicate fetches for the same address. needFetch then forces the
                // loading animation further down.
                if (! WidgetStateHelper.pendingAddressIds.contains(addressId)
                        && UtilsLib.isNetworkConnect(context)){
                    startRefreshService(context,address);
                    needFetch= true;
                }
                // With no weather there is no zone to use, so date and time fall back to the
                // device clock.
                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability,  "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                }else {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type,"");
                }
            }
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH"));
            PendingIntent hourlyAction = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT");
            PendingIntent dailyAction = buildActionIntent(context, appWidgetId, "com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT");
            // The hourly and daily lists share these templates. Each item's fill-in intent is
            // merged into them, so one PendingIntent per list serves every row.
            views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyAction);
            views.setPendingIntentTemplate(R.id.widget_daily_list, dailyAction);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
            if(WidgetStateHelper.isLoading(appWidgetId)){
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }else{
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // A fetch started during this pass shows the animation whatever the loading flag
            // checked just above says.
            if (needFetch) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent clickIntent = new Intent(context, SettingActivity.class);
            // The action is the widget id because PendingIntent matching compares the action but
            // not the extras. With request code 0 and FLAG_UPDATE_CURRENT, several widgets would
            // otherwise share one PendingIntent and overwrite each other's location extra.
            clickIntent.setAction(String.valueOf(appWidgetId));
            clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears any existing task before the activity
            // opens. The not-found intent omits that flag.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        // This is a full update, so it replaces everything set earlier, including any partial
        // update from updateWidget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Builds a fresh layout with the "location not found" label and placeholder dashes. The date
     * and time use the device clock, with the same 12h/24h split as the main path.
     */
    public RemoteViews buildNotFoundViews(Context context,int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary,"--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max,"--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        // With no resolved address, the widget id is passed as the extra in place of a formatted
        // address. The action still holds the id so that each widget's intent stays distinct.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent= PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }
}
