/*
 * Feeds search result addresses to a list view through BaseAdapter. Each row shows an Address's
 * formatted address, and a tap reports the row's position to clickListener. Recycled rows are
 * reused through convertView, with a SearchViewHolder stored as the view's tag so findViewById
 * runs only once per row.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private Context context;
    private ItemClickListener clickListener;
    private ArrayList<Address> addresses;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ItemClickListener clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder viewHolder;
        // A new row is built only when no recycled view is offered. Otherwise the holder is read
        // back from the tag.
        if (convertView == null) {
            viewHolder = new SearchViewHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root element's layout_ attributes are not applied.
            convertView = vi.inflate(R.layout.item_search_location, null);

            viewHolder.addressText = convertView.findViewById(R.id.tv_info_location_search);
            viewHolder.itemLayout = convertView.findViewById(R.id.ll_item_search);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);

        viewHolder.addressText.setText(address.getFormatted_address());
        // The listener is replaced on every call because a recycled row may have shown another
        // position.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickListener is not null-checked, so it must be supplied.
                clickListener.onItemClick(v, position, false);
            }
        });
        return convertView;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout itemLayout;
    }
}
