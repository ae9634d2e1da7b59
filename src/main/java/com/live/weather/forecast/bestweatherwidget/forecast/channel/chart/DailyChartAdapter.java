/*
 * Feeds a RecyclerView daily temperature chart from a list of BarChartItem. Each row shows the
 * item's min and max with a degree mark, and an image bar whose height is scaled from progress
 * over progressMax. The list is held by reference, so changes to it show once the adapter is
 * notified.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter<DailyChartAdapter.DailyViewHolder>
{

    private Context mContext;

    private List<BarChartItem> mItems;

    public DailyChartAdapter(Context context, List<BarChartItem> list)
    {
        mContext = context;
        mItems = list;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new DailyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(final DailyViewHolder holder, int position)
    {
        StringBuilder minString = new StringBuilder();
        StringBuilder maxString = new StringBuilder();

        // The leading space is removed again by trim below: for a min of 12, Lollipop or newer
        // shows 12 followed by the superscript o, and older versions show just 12.
        minString.append(" ").append(mItems.get(position).min);
        maxString.append(" ").append(mItems.get(position).max);

        // Superscript "o" as degree mark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minString.append("\u1d52");
            maxString.append("\u1d52");
        }

        holder.tvTempMin.setText(minString.toString().trim());
        holder.tvTempMax.setText(maxString.toString().trim());
        setBarHeight(holder.barImage, mItems.get(position));
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    // Bar height is the item's share of a 165dp full-scale bar
    private void setBarHeight(View view, BarChartItem item)
    {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Integer arithmetic divides before multiplying, so the scale truncates. With 165dp as
            // 330px, progressMax 10 and progress 7 give 33 * 7 = 231px, but progressMax 100 and
            // progress 50 give 3 * 50 = 150px, not 165.
            layoutParams.height = (UtilsLib.convertDPtoPixel(mContext, 165) / item.progressMax) * item.progress;
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Looks up the three views once per holder, so rebinding reuses them.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvTempMax;
        public TextView tvTempMin;
        public ImageView barImage;

        public DailyViewHolder(View itemView)
        {
            super(itemView);
            tvTempMax = (TextView) itemView.findViewById(R.id.tv_temp_max);
            tvTempMin = (TextView) itemView.findViewById(R.id.tv_temp_min);
            barImage = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }
}
