/*
 * Turns the cached hourly weather of the address tied to one widget into the rows of a collection
 * widget. loadItems resolves that address, reads its weather through ApplicationModules, and fills
 * items with one page of hours. It fills items with null placeholders instead when no address or
 * weather is found. getViewAt then renders each item using the unit and time-format strings that
 * the constructor and onDataSetChanged read from preferences. pageIndex lives in the instance
 * between refreshes, and loadItems sets it back to 0 when the address changes or the page start
 * passes the end of the data.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetAddressNavigator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the hourly rows for one widget, paging through the hourly data five hours at a time.
 * The page advances when onDataSetChanged finds this widget's id in
 * WidgetStateHelper.hourlyNextWidgetIds.
 */
public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Rows for the current page, where a null entry renders as "--"; each loadItems call empties
     * and refills it.
     */
    private volatile List<HourlyForecastItem> items = new ArrayList<>();
    private Context context;
    private volatile int appWidgetId;
    /**
     * Id of the address whose hours were loaded last; loadItems compares it with the freshly
     * resolved address to decide whether paging restarts.
     */
    private volatile String addressId = "";

    private volatile String addressName = "";
    /**
     * Location's offset from UTC in milliseconds, applied when formatting row times; it keeps its
     * previous value when the cached offset cannot be parsed.
     */
    private volatile int timeOffset = 0;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";

    private WidgetAddressNavigator locationLoader;
    private RemoteViews widgetViews;
    /**
     * Zero-based page of five hours, kept in the instance so successive refreshes can advance it.
     */
    private int pageIndex = 0;

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Seeds addressId from the widget's stored state; loadItems overwrites it with the id of
        // the address it resolves.
        addressId = WidgetStateHelper.getWidgetAddressId(context, appWidgetId);
        // The preferences hold booleans as strings, and parseBoolean gives false for anything but
        // "true" (case-insensitive), null included, so the defaults are 24h time and Celsius.
        timeFormat = Boolean
                .parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                        context)) ? "12h" : "24h";
        temperatureUnit = Boolean
                .parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                        context)) ? "F" : "C";
        locationLoader = new WidgetAddressNavigator();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows, so only positions 0 to 4 are requested whether items holds more
        // entries or fewer.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        this.widgetViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_hourly_item);
        // On large-resolution screens the default row layout built above is replaced by the
        // alternate one.
        if (WidgetStateHelper.isLargeResolution(context)) {
            this.widgetViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_hourly_item_s8);
        }
        // Positions past the end of items get the row layout as is, with no values set.
        if (position <= items.size() - 1) {
            HourlyForecastItem item = items.get(position);
            if (item != null) {
                widgetViews.setImageViewResource(R.id.iv_summary_item_widget_hourly,
                        AppUtils.getWeatherIconRes(item.icon));
                // Stored temperatures are in Fahrenheit; for Celsius they are converted and then
                // rounded, so 71.6 shows as 22.
                if (temperatureUnit.equals("C")) {
                    widgetViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(item.temperatureMax))));

                } else {
                    widgetViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(item.temperatureMax)));
                }
                // timeOffset shifts the epoch-millisecond time into the location's local time
                // before formatting, giving for example "03:00 PM" in 12h mode or "15:00" in 24h
                // mode.
                if (timeFormat.equals("12h")) {
                    widgetViews.setTextViewText(R.id.tv_day_item_widget_hourly,
                            DateFormatter.formatPattern(item.time, timeOffset, "hh:mm a"));
                }else widgetViews.setTextViewText(R.id.tv_day_item_widget_hourly,
                        DateFormatter.formatPattern(item.time, timeOffset, "HH:mm"));
            } else {
                // Null items come from addPlaceholders; they show dashes and the icon is cleared.
                widgetViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                widgetViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                widgetViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }

        // Each row's fill-in intent carries the address name and id, which the framework merges
        // into the collection's pending-intent template when the row is tapped.
        Intent fillInIntent = new Intent();

        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        widgetViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return widgetViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Reuses the last row built by getViewAt; until one is built the field is null, which
        // makes the framework fall back to its default loading view.
        return widgetViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private HourlyForecastItem toItem(DataHour hour) {

        HourlyForecastItem item = new HourlyForecastItem();
        item.icon = hour.getIcon();
        // Hourly times arrive in seconds and are scaled to milliseconds for DateFormatter.
        item.time = hour.getTime() * 1000L;
        item.temperature = hour.getTemperature();
        // An hour has a single temperature, so the same value also fills the max that getViewAt
        // shows.
        item.temperatureMax = hour.getTemperature();
        return item;
    }

    private void loadItems() {

        int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);

        Address address = locationLoader.resolveAddress(context, addressPosition, appWidgetId);

        // Emptied first so each call starts from nothing; hours or placeholders are appended
        // afterwards.
        items.clear();

        List<HourlyForecastItem> childItems = new ArrayList<>();
        if (address != null) {

            String currentAddressId = ApplicationModules.getAddressId(address);
            // An address other than the one loaded last time restarts paging at the first page.
            if (!addressId.equals(currentAddressId)) {
                pageIndex = 0;
            }
            addressId = currentAddressId;

            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context,
                    ApplicationModules.getAddressId(address));
            if (weather != null) {
                try {
                    // The offset string is in hours: "5.5" becomes 5.5 * 3,600,000 = 19,800,000
                    // ms.
                    timeOffset =
                            (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException ignored) {
                }
                addressName = address.getFormatted_address();

                // Wraps back to page 0 once the page start reaches the number of hours; with 48
                // hours, pageIndex 10 gives 50 >= 48 and resets.
                if ((pageIndex - 1) * 5 >= weather.getHourly().getData().size() ||
                        pageIndex * 5 >= weather.getHourly().getData().size()) {
                    pageIndex = 0;
                }

                // Page of hours to show; shifted back when it runs past the end of the data
                int from = pageIndex * 5;
                int to = (pageIndex + 1) * 5;

                // Shifts a page that runs past the end back so it stays full. With 48 hours and
                // pageIndex 9: from 45, to 50, beyond 3, from 42. The loop then takes indices
                // 42..46.
                if (to >= weather.getHourly().getData().size()) {
                    int beyond = to - (weather.getHourly().getData().size() - 1);
                    from = from - beyond;
                }

                // The inclusive bounds and the size-1 test together decide how many hours are
                // taken; on page 0 with 48 hours the loop adds indices 0 to 5, six items, and
                // getViewAt shows the first five.
                for (int index = from; index <= to; index++) {
                    if (index < weather.getHourly().getData().size() - 1) {
                        childItems.add(
                                toItem(weather.getHourly().getData().get(index)));
                    }
                }
            } else {
                // The address resolved, but no weather is cached for it.
                addPlaceholders();
            }
        } else {
            addPlaceholders();
        }
        items.addAll(childItems);
    }

    /**
     * Adds six nulls so the rows render as dashes, and restarts paging.
     */
    public void addPlaceholders(){
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }

    @Override
    public void onDataSetChanged() {

        // Preferences are read again on each refresh, so unit or format changes take effect
        // without creating a new factory.
        timeFormat = Boolean
                .parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                        context)) ? "12h" : "24h";
        temperatureUnit = Boolean
                .parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                        context)) ? "F" : "C";

        // Consumes the widget's next-page request once; the id is removed, so a later refresh
        // without a new request keeps the same page.
        if (WidgetStateHelper.hourlyNextWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetStateHelper.hourlyNextWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex = pageIndex + 1;
        }
        loadItems();
    }

}
