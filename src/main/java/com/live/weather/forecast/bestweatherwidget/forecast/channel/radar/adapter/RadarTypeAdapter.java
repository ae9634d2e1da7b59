/*
 * Shows each radar type as a drop-menu item and highlights the one whose type matches
 * selectedType, ignoring case. A tap on an item is only passed on to the listener; the adapter
 * never moves its own highlight. The owner must call setSelectedType to change it, which rebinds
 * every row.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.menu.RadarSelectListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    private List<RadarType> types;
    private Context context;
    private RadarSelectListener listener;

    /**
     * Compared with each RadarType.type through equalsIgnoreCase, so a null or unmatched value
     * leaves every row unhighlighted.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> types, RadarSelectListener listener, String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Rebinds all rows because both the previously highlighted row and the new one change, and
        // no positions are tracked to limit the update.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(RadarTypeViewHolder holder, int position) {
        final RadarType radarType = types.get(position);

        holder.titleView.setText(radarType.title);

        // The selected radar type is drawn highlighted
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A new click listener is set on each bind, so a recycled holder reports the item it is
        // bound to now rather than the one it first showed.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same item_menu_drop layout, so there is a single view type.
        return 0;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Holds the title, icon and container views found once per inflated item, so binding does not
     * repeat the findViewById lookups.
     */
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_type_map_radar);
            iconView = view.findViewById(R.id.iv_type_map_radar);
            container = view.findViewById(R.id.view_type_radar_item);
        }
    }

}
