/*
 * Fills the hourly strip's item_hour_view rows from DataHour entries. Each row gets a fixed width
 * that depends on the clock style, a summary icon, a temperature converted when in Celsius mode,
 * an hour label formatted with a fixed time zone offset, and a precipitation percentage with a
 * type icon. The unit, clock style and offset are all fixed at construction. The time is scaled by
 * 1000 before formatting, as in the daily adapter.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ActionListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.TouchInterceptListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {
    protected Context context;
    private ArrayList<DataHour> hours;
    /**
     * Passed unchanged to DateFormatter.formatPattern for every row. The constructor always
     * overwrites the default of 0.
     */
    private int timeZoneOffset = 0;
    /**
     * Controls both the label pattern and the row width, so the two always change together.
     */
    private boolean use12Hour;
    private boolean isFahrenheit;
    private TouchInterceptListener touchInterceptListener;
    private ActionListener actionListener;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean isFahrenheit, boolean use12Hour, TouchInterceptListener touchInterceptListener, ActionListener actionListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.touchInterceptListener = touchInterceptListener;
        this.actionListener = actionListener;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHourViewHolder(viewGroup, viewType);
    }

    public HourViewHolder createHourViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View hourlyContainer = layoutInflater.inflate(R.layout.item_hour_view, viewGroup, false);
        // An hour takes the width the home page sizes its strip and chart for: 70 dp in 12-hour mode, 50 dp in 24-hour mode.
        hourlyContainer.getLayoutParams().width = UtilsLib.convertDPtoPixel(viewGroup.getContext(), use12Hour ? 70 : 50);
        return new HourViewHolder(hourlyContainer);
    }

    @Override
    public void onBindViewHolder(HourViewHolder hourViewHolder, int position) {
        bindHourViewHolder(hourViewHolder, position);
    }

    public void bindHourViewHolder(HourViewHolder hourViewHolder, int position) {
        DataHour hour = hours.get(position);

        // set summary icon
        int icon = AppUtils.getSummaryIconRes(hour.getSummary(), hour.getIcon());
        hourViewHolder.summaryIcon.setImageResource(icon);
        // Temperature arrives in Fahrenheit. Celsius converts it before rounding.
        if (isFahrenheit){
            hourViewHolder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        }else {
            hourViewHolder.temperatureText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        if (!use12Hour) {
            // In SimpleDateFormat terms, "HH:mm" gives a label like 14:00, and "hh:mm a" gives
            // 02:00 with an AM/PM marker.
            hourViewHolder.hourText.setText( DateFormatter.formatPattern(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        }else{
            hourViewHolder.hourText.setText( DateFormatter.formatPattern(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }

        StringBuilder percent = new StringBuilder();
        try {
            // Truncates like the day adapter: "0.456" shows "45%". A null value shows "0%", and so
            // does an unparseable one, through the catch.
            percent.append((int) (Float.parseFloat(hour.getPrecipProbability()==null? "0":hour.getPrecipProbability()) * 100));
        } catch (NumberFormatException nfe) {
            percent.append("0");
        }
        percent.append("%");
        // The icon depends only on precipitation type, so it is shown even when the probability is
        // zero.
        int img = AppUtils.getPrecipIconRes(hour.getPrecipType());
        hourViewHolder.rainChanceText.setText(percent.toString());
        hourViewHolder.rainChanceIcon.setImageResource(img);
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView temperatureText;
        public ImageView summaryIcon;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;

        public HourViewHolder(View itemView) {
            super(itemView);
            this.hourText = itemView.findViewById(R.id.tvHourItem);
            this.temperatureText = itemView.findViewById(R.id.tvTemperature);
            this.summaryIcon = itemView.findViewById(R.id.iv_hourly_summary);
            this.rainChanceText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            this.rainChanceIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
            this.hourLayout = itemView.findViewById(R.id.ll_hour);
        }
    }
}
