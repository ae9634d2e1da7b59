/*
 * Each row is bound from one item of the list the constructor chose. The same config test in
 * getView picks both the row layout and the cast, so the two must agree or the cast throws
 * ClassCastException. A new row is inflated only when none is recycled; its views are found once
 * and kept in a RowHolder under the view's tag. The shared fields are filled first, then the day
 * or hour ones, and a tap hands the item with the current moon phase to ForecastDetailDialogs.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.ForecastDetailDialogs;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;

import java.util.ArrayList;

/**
 * ListView adapter of the hourly, daily and saved-hourly screens. With
 * WeatherAdHolder.dailyListConfig it shows the days (DataDay) of the second list, otherwise the
 * hours (DataHour) of the first. Temperatures arrive in Fahrenheit and are shown in the unit the
 * flag picks. A row tap opens the detail item dialog for that hour or day.
 */
public class WeatherListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Object> items;
    private String timeZone;
    /**
     * Passed with each hour's time to DateFormatter and to the detail dialog; day rows are dated
     * through timeZone instead.
     */
    private int offsetMillis;
    /**
     * Compared with dailyListConfig in the constructor and again on each getView; it is never
     * changed afterwards, so the kept list and the row layout stay matched.
     */
    private int config;
    private boolean isFahrenheit;
    private boolean is12h;
    /**
     * The hourly detail dialog takes the moon phase from here, since an hour carries none.
     */
    private String moonPhase;
    private ForecastDetailDialogs detailDialogs = new ForecastDetailDialogs();

    public WeatherListAdapter(Context context, ArrayList<Object> hours, ArrayList<Object> days,
                              String timeZone, int offsetMillis, int config,
                              boolean isFahrenheit, boolean is12h) {
        this.context = context;
        this.config = config;
        // Only the chosen list is kept; the other argument is never read.
        this.items = config == WeatherAdHolder.dailyListConfig ? days : hours;
        this.timeZone = timeZone;
        this.offsetMillis = offsetMillis;
        this.isFahrenheit = isFahrenheit;
        this.is12h = is12h;
    }

    /**
     * The tap listener reads this field when it runs, not when the row is bound, so a value set
     * after the list is shown still reaches the dialog; until it is set the dialog gets null.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        boolean daily = config == WeatherAdHolder.dailyListConfig;
        RowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(daily
                    ? R.layout.item_weather_list_day : R.layout.item_weather_list_hour, parent, false);
            holder = new RowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // Exactly one of day and hour is non-null, and both go to the detail dialog as they are.
        final DataDay day = daily ? (DataDay) items.get(position) : null;
        final DataHour hour = daily ? null : (DataHour) items.get(position);
        String icon = daily ? day.getIcon() : hour.getIcon();
        String summary = daily ? day.getSummary() : hour.getSummary();
        String precipProbability = daily ? day.getPrecipProbability() : hour.getPrecipProbability();
        String precipType = daily ? day.getPrecipType() : hour.getPrecipType();

        holder.summaryIcon.setImageResource(AppUtils.getSummaryIconRes(summary, icon));
        holder.summaryText.setText(AppUtils.formatSummary(summary, context));
        if (daily) {
            holder.timeText.setText(AppUtils.formatDayName(day.getTime(), timeZone, context));
            holder.maxTempText.setText(formatTemperature(day.getTemperatureMax()));
            holder.minTempText.setText(formatTemperature(day.getTemperatureMin()));
        } else {
            // Epoch seconds to milliseconds: 1576454400 becomes 1576454400000.
            long ms = hour.getTime() * 1000L;
            // The setting picks a 12-hour pattern with an AM/PM marker or a 24-hour one.
            holder.timeText.setText(DateFormatter.formatPattern(ms, offsetMillis, is12h ? "hh:mm a" : "HH:mm"));
            holder.dateText.setText(DateFormatter.formatDateWithOffset(context, ms, offsetMillis));
            holder.temperatureText.setText(formatTemperature(hour.getTemperature()));
        }

        // The chance is a fraction string, truncated to a percent as in the other rows: "0.375"
        // gives 37%. A null or unparseable value gives 0%.
        int percent;
        try {
            percent = (int) (Float.parseFloat(precipProbability == null ? "0" : precipProbability) * 100);
        } catch (NumberFormatException nfe) {
            percent = 0;
        }
        holder.rainChanceText.setText(percent + "%");
        holder.rainChanceIcon.setImageResource(AppUtils.getPrecipIconRes(precipType));

        // Set on every call, since a recycled row may have belonged to another position.
        convertView.setOnClickListener(v -> detailDialogs.showDetailItemDialog(context, day, hour,
                offsetMillis, timeZone, moonPhase));
        return convertView;
    }

    /**
     * Rounds after any conversion, half up as Math.round does: 71.6 gives "72°" in Fahrenheit and
     * "22°" in Celsius, since (71.6 - 32) * 5 / 9 is 22.0; -0.5 rounds to 0.
     */
    private String formatTemperature(double fahrenheit) {
        double value = isFahrenheit ? fahrenheit : AppUtils.fahrenheitToCelsius(fahrenheit);
        return Math.round(value) + "\u00b0";
    }

    /**
     * The views of both row layouts; those a layout lacks stay null.
     */
    static class RowHolder {
        TextView timeText;
        TextView dateText;
        ImageView summaryIcon;
        TextView summaryText;
        TextView temperatureText;
        TextView maxTempText;
        TextView minTempText;
        TextView rainChanceText;
        ImageView rainChanceIcon;

        /**
         * Lookups run once per inflated row; getView then writes only the views its kind of row
         * needs: days the max and min, hours the date and temperature.
         */
        RowHolder(View row) {
            timeText = row.findViewById(R.id.tv_date_time);
            dateText = row.findViewById(R.id.tvDate);
            summaryIcon = row.findViewById(R.id.iv_summary);
            summaryText = row.findViewById(R.id.tv_summary);
            temperatureText = row.findViewById(R.id.tvTemperature);
            maxTempText = row.findViewById(R.id.tvMaxTemperature);
            minTempText = row.findViewById(R.id.tvMinTemperature);
            rainChanceText = row.findViewById(R.id.tv_rain_probability);
            rainChanceIcon = row.findViewById(R.id.iv_rain_probability);
        }
    }
}
