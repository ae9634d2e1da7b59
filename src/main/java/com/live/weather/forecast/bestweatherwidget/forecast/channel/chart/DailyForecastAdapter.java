/*
 * Binds a list of DataDay entries to item_daily rows in a RecyclerView. Each row shows an
 * abbreviated weekday name for the given time zone, a weather icon, and a precipitation percentage
 * with a snow or rain icon. A tap on the row is passed to the ItemClickListener with that row's
 * position. onCreateViewHolder and onBindViewHolder only delegate to the public create and bind
 * methods. The adapter keeps the caller's list object, so getItemCount always reports that list's
 * current size.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {
    private Context context;
    private ItemClickListener clickListener;
    private ArrayList<DataDay> days;
    /**
     * Time zone id passed to AppUtils.formatTime for every row's weekday label.
     */
    private String timeZoneId;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, ItemClickListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.clickListener = clickListener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDailyViewHolder(viewGroup, viewType);
    }

    public DailyViewHolder createDailyViewHolder(ViewGroup viewGroup, int viewType) {
        // The row is inflated with attachToRoot false, so the RecyclerView attaches it later. It
        // uses the adapter's context rather than the parent's.
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder dailyViewHolder, final int position) {
        bindDailyViewHolder(dailyViewHolder, position);
    }

    public void bindDailyViewHolder(DailyViewHolder dailyViewHolder, final int position) {
        DataDay day = days.get(position);
        // The 1000L literal makes the multiply long, so the seconds value becomes milliseconds
        // without int overflow. The "EEE" pattern asks for the short day name.
        String dayText = AppUtils.formatTime(day.getTime() * 1000L, timeZoneId, "EEE");
        dailyViewHolder.dayText.setText(dayText);

        // set summary icon
        int icon = AppUtils.getWeatherIconRes(day.getIcon());
        dailyViewHolder.iconImage.setImageResource(icon);
        try {
            // A null probability counts as "0". The parsed fraction is scaled and rounded, so
            // "0.7" gives 70.0f, then 70, then "70%". A non-numeric string throws, which the catch
            // below handles.
            String rainChancePercent = (Math.round(Float.parseFloat(day.getPrecipProbability()==null? "0":day.getPrecipProbability()) * 100))+"%";
            dailyViewHolder.rainChanceText.setText(rainChancePercent);
            // Lowercasing makes the check case-insensitive, so "Snow" also picks the snow icon.
            // Null and every other type fall back to the rain icon.
            if (day.getPrecipType()!=null && day.getPrecipType().toLowerCase().equals("snow")){
                dailyViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            }else {
                dailyViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set back explicitly because a recycled holder may have been hidden by
            // an earlier failed bind.
            dailyViewHolder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any parse failure hides the whole precipitation block instead of showing a
            // placeholder value.
            dailyViewHolder.rainChanceLayout.setVisibility(View.GONE);
        }
        // A new listener is set on each bind and captures this bind's position. The null check
        // lets the adapter run with no click listener.
        dailyViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView iconImage;
        public RelativeLayout rowLayout;
        public ImageView rainChanceIcon;
        public TextView rainChanceText;
        public LinearLayout rainChanceLayout;

        /**
         * All six ids must exist in item_daily. A missing one leaves its field null, and binding
         * that row then fails.
         */
        public DailyViewHolder(View itemView) {
            super(itemView);
            this.dayText =  itemView.findViewById(R.id.tv_day_of_week);
            this.iconImage = itemView.findViewById(R.id.iv_summary);
            this.rowLayout = itemView.findViewById(R.id.rl_day_of_week);
            this.rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            this.rainChanceIcon = itemView.findViewById(R.id.ivIconRainChance);
            this.rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }
}
