/*
 * Supplies the rows of a widget's scrolling daily list by reading the widget's stored address and
 * that address's stored weather, cutting the daily forecast into pages of five days, and turning
 * each day into a row view. The host calls onCreate once and onDataSetChanged on each refresh, and
 * both go through loadItems, which refills hourlyItems. A refresh moves to the next page only when
 * the widget's id is waiting in WidgetStateHelper.dailyNextWidgetIds. getViewAt then reads the
 * filled list and the fields loadItems set (timeZoneId, addressName).
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetAddressNavigator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.HourlyForecastItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DailyViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private Context context;

  /**
   * Rows of the current page, cleared and refilled in place by loadItems; nulls stand for "no
   * data" and getViewAt shows them as "--".
   */
  private volatile List<HourlyForecastItem> hourlyItems = new ArrayList<>();
  private volatile int widgetId;
  private volatile String addressId = "";
  private volatile String addressName = "";
  private volatile String timeZoneId = TimeZone.getDefault().getID();
  private volatile String tempUnit = "C";
  private RemoteViews loadingView;
  /**
   * Zero-based page of five days, advanced by onDataSetChanged and set back to 0 by loadItems when
   * it runs past the data or no data is found.
   */
  private int pageIndex = 0;
  /**
   * Rows per page and also the fixed value of getCount, so the host always asks for five rows
   * whatever the page holds.
   */
  private final int WIDGET_HOURLY_CELL = 5;
  private WidgetAddressNavigator addressResolver;

  public DailyViewsFactory(Context context, Intent intent) {
    this.context = context;
    this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    // Read once here and put in every row's click intent; loadItems updates addressName but not
    // this id.
    this.addressId = WidgetStateHelper.getWidgetAddressId(context, widgetId);
    tempUnit = AppUtils.isFahrenheit(context) ? "F" : "C";
    this.addressResolver = new WidgetAddressNavigator();
  }

  @Override
  public void onCreate() {
    DebugLog.loge("mAppWidgetId: " + widgetId);

    loadItems();
  }

  @Override
  public void onDataSetChanged() {
    tempUnit = AppUtils.isFahrenheit(context) ? "F" : "C";
    // The next-page request is used up once: removing the id means a later refresh with no new
    // request keeps the same page.
    if (WidgetStateHelper.dailyNextWidgetIds.contains(String.valueOf(widgetId))) {
      WidgetStateHelper.dailyNextWidgetIds.remove(String.valueOf(widgetId));
      pageIndex++;
    }
    loadItems();
  }

  @Override public void onDestroy() {
  }

  @Override public int getCount() {
    return WIDGET_HOURLY_CELL;
  }

  @Override public RemoteViews getViewAt(int position) {
    loadingView =
        new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
    // A position beyond the list gets a fresh row layout with no text set, though it still
    // receives the click intent below.
    if (position <= hourlyItems.size() - 1) {
      HourlyForecastItem item = hourlyItems.get(position);
      if (item != null) {
        loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, AppUtils.formatTime(item.time, timeZoneId, "EEE"));

        loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, AppUtils.getWeatherIconRes(item.icon));

        // Stored temperatures are treated as Fahrenheit, so only the "C" unit converts them before
        // rounding.
        if (tempUnit.equals("C")) {
          loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
              String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(item.temperatureMax))));
          loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
              String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(item.tempMin))));
        } else {
          loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
              String.valueOf(Math.round(item.temperatureMax)));
          loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
              String.valueOf(Math.round(item.tempMin)));
        }
      } else {
        loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
        loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
        loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly,"--");
        loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly,"--");
      }
    }

    // We put it in a fill in intent
    Intent fillInIntent = new Intent();
    // The host merges these extras into the list's pending intent template when the row is tapped.
    fillInIntent.putExtra("ADDRESS_NAME", addressName);
    fillInIntent.putExtra("ADDRESS_ID", addressId);
    loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
    return loadingView;
  }

  private HourlyForecastItem toHourlyItem(DataDay day) {
    HourlyForecastItem item = new HourlyForecastItem();
    item.icon = day.getIcon();
    // Scales the day's time by 1000 in long arithmetic, the form passed to AppUtils.formatTime.
    item.time = day.getTime() * 1000L;
    item.tempMin = day.getTemperatureMin();
    item.temperatureMax = day.getTemperatureMax();
    return item;
  }

  private void loadItems() {
    // The address is resolved again from the widget's stored position on each load, so a changed
    // choice shows on the next refresh.
    int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
    Address address =
        addressResolver.resolveAddress(context, addressPosition, widgetId);
    WeatherEntity weather =
        ApplicationModules.getInstants().getWeatherData(context,
            ApplicationModules.getAddressId(address));

    hourlyItems.clear();
    List<HourlyForecastItem> tmpHourlyItems = new ArrayList<>();
    if (weather != null && address != null) {
      timeZoneId = weather.getTimezone();
      addressName = address.getFormatted_address();

      // Wraps the page back to 0 once it starts at or past the end. With 8 days, page 1 stays (5 <
      // 8) but page 2 resets (10 ≥ 8).
      if ((pageIndex - 1) * WIDGET_HOURLY_CELL >= weather.getDaily().getData().size() ||
          pageIndex * WIDGET_HOURLY_CELL >= weather.getDaily().getData().size()) {
        pageIndex = 0;
      }

      int startRow = pageIndex * WIDGET_HOURLY_CELL;
      int endRow = (pageIndex + 1) * WIDGET_HOURLY_CELL;
      // A page running past the end is shifted back, but not before row 0. With 8 days on page 1,
      // startRow = 5 − (10 − 7) = 2.
      if(endRow >= weather.getDaily().getData().size()) {
        startRow = Math.max(0, startRow - (endRow - (weather.getDaily().getData().size() - 1)));
      }

      // Takes rows startRow to endRow inclusive, but only those below size − 1. With 8 days on
      // page 1 that gives rows 2 to 6, five items. Page 0 gives rows 0 to 5, six items, of which
      // getCount lets five show.
      for (int row = startRow; row <= endRow; row++) {
        if (row < weather.getDaily().getData().size() - 1) {
          tmpHourlyItems.add(toHourlyItem(weather.getDaily().getData().get(row)));
        }
      }
    } else {
      pageIndex = 0;
      // Without weather or address, fills placeholders from 0 to WIDGET_HOURLY_CELL inclusive, six
      // nulls, so each row shows "--".
      for (int row = 0; row <= WIDGET_HOURLY_CELL; row++) {
        tmpHourlyItems.add(null);
      }
    }

    hourlyItems.addAll(tmpHourlyItems);
  }

  /**
   * Returns the row most recently built by getViewAt, which is null before the first one.
   */
  @Override public RemoteViews getLoadingView() {
    return loadingView;
  }

  @Override public int getViewTypeCount() {
    return 1;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  /**
   * Ids are the positions (see getItemId), so the same position keeps the same id across
   * refreshes.
   */
  @Override public boolean hasStableIds() {
    return true;
  }
}
