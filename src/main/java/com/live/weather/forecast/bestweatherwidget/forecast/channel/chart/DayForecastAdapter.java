/*
 * Fills item_day rows from DataDay entries. Each row shows a localized day name, a summary icon
 * chosen from the summary text and icon code, the max and min temperatures, and a precipitation
 * percentage with its type icon. The unit flag and time zone are fixed at construction, so
 * switching units needs a new adapter. When a click listener is supplied, the day name is
 * underlined and is the only part of the row that reports taps. Taps report the position that was
 * bound.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.TouchInterceptListener;

import java.util.ArrayList;

public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {
    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    /**
     * True shows the raw Fahrenheit values. False passes each value through
     * AppUtils.fahrenheitToCelsius first.
     */
    private boolean isFahrenheit;
    private TouchInterceptListener touchInterceptListener;
    private ItemClickListener clickListener;


    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean isFahrenheit, TouchInterceptListener touchInterceptListener, ItemClickListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.isFahrenheit = isFahrenheit;
        this.touchInterceptListener = touchInterceptListener;
        this.clickListener = clickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDayViewHolder(viewGroup, viewType);
    }

    public DayViewHolder createDayViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with the parent's context and attachToRoot false, leaving attachment to the
        // RecyclerView.
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View dailyContainer = layoutInflater.inflate(R.layout.item_day, viewGroup, false);
        return new DayViewHolder(dailyContainer);
    }

    @Override
    public void onBindViewHolder(DayViewHolder dayViewHolder, final int position) {
        bindDayViewHolder(dayViewHolder, position);
    }

    public void bindDayViewHolder(DayViewHolder dayViewHolder, final int position) {
        DataDay day = days.get(position);
        // The raw time value goes to formatDayName unscaled. The daily and hourly adapters
        // multiply it by 1000 before formatting.
        String dayText = AppUtils.formatDayName(day.getTime(), timeZoneId, context);
        // Underlining marks the day name as tappable. Html.fromHtml wraps it in <u>. API 24 and
        // later need the overload with a mode flag, and older releases only have the one-argument
        // form.
        if (this.clickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayViewHolder.dayText.setText(Html.fromHtml("<u>" + dayText + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dayViewHolder.dayText.setText(Html.fromHtml("<u>" + dayText + "</u>"));
            }
        } else {
            // With no listener, plain text replaces any underlined text a recycled holder may
            // still show.
            dayViewHolder.dayText.setText(dayText);
        }

        // set summary icon
        int icon = AppUtils.getSummaryIconRes(day.getSummary(), day.getIcon());
        dayViewHolder.summaryIcon.setImageResource(icon);

        long maxFahrenheit = Math.round(day.getTemperatureMax());
        long minFahrenheit = Math.round(day.getTemperatureMin());
        long maxCelsius = Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsius = Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Temperatures arrive in Fahrenheit. Fahrenheit shows them rounded; otherwise they go
        // through fahrenheitToCelsius before rounding. Math.round rounds halves up, so 20.5 shows
        // 21 and -2.5 shows -2.
        if (isFahrenheit){
            if (maxFahrenheit<10 && maxFahrenheit>=0){
                dayViewHolder.minTempText.setText(""+Math.round(day.getTemperatureMin()));
            }else {
                dayViewHolder.minTempText.setText(""+Math.round(day.getTemperatureMin()));
            }
            if (minFahrenheit<10 && minFahrenheit>=0){
                dayViewHolder.maxTempText.setText(""+Math.round(day.getTemperatureMax()));
            }else {
                dayViewHolder.maxTempText.setText(""+Math.round(day.getTemperatureMax()));
            }
        }else {
            if(maxCelsius < 10 && maxCelsius >= 0){
                dayViewHolder.maxTempText.setText(""+Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }else {
                dayViewHolder.maxTempText.setText(""+Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (minCelsius < 10 && minCelsius >= 0){
                dayViewHolder.minTempText.setText(""+Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }else {
                dayViewHolder.minTempText.setText(""+Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }
        // The icon depends only on precipitation type, so it is set even when the probability is
        // zero.
        dayViewHolder.rainChanceIcon.setImageResource(AppUtils.getPrecipIconRes(day.getPrecipType()));
        StringBuilder percent = new StringBuilder();
        try {
            // The int cast truncates instead of rounding. "0.456" gives 45.6f and shows "45%",
            // while the daily adapter's Math.round would give 46. A null value counts as "0".
            percent.append((int) (Float.parseFloat(day.getPrecipProbability()==null? "0":day.getPrecipProbability()) * 100));
        } catch (NumberFormatException nfe) {
            // Only NumberFormatException is caught. An unparseable value shows "0%" and the row
            // still displays.
            percent.append("0");
        }
        percent.append("%");
        dayViewHolder.rainChanceText.setText(percent.toString());

        if (this.clickListener != null) {
            // The listener goes on dayText, not rowLayout, so only the day label is clickable.
            dayViewHolder.dayText.setOnClickListener(view -> {
                if(clickListener != null) {
                    clickListener.onItemClick(view, position, false);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView summaryIcon;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public RelativeLayout rowLayout;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayText =  itemView.findViewById(R.id.tvDayItem);
            minTempText = itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            rainChanceText = itemView.findViewById(R.id.tv_rain_probability);
            rainChanceIcon = itemView.findViewById(R.id.iv_rain_probability);
            summaryIcon = itemView.findViewById(R.id.ivIconDay);
            rowLayout = itemView.findViewById(R.id.rl_day);
        }
    }

}
