/*
 * Shows a list of daily forecasts passed in through the fragment arguments, under a toolbar with
 * the address name and a bottom banner ad. initViews reads the days, time offset, time zone and
 * address from the arguments and copies the days into items. It then builds a WeatherListAdapter
 * with the daily list config and the current unit and time-format preferences. When either
 * preference changes, the inherited listener callbacks rebuild the adapter over the same items, so
 * the rows redraw with the new setting.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.WeatherListAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;

import java.util.ArrayList;

public class DailyWeatherFragment extends BaseWeatherFragment {

    private View rootView;
    private TextView tvAddressName;
    private Toolbar toolbar;
    private ListView dayList;
    private LinearLayout bannerBottom;

    /**
     * Rows given to the adapter, rebuilt from days by updateItems.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private WeatherListAdapter adapter;
    private String timeZone;
    private String addressName;
    /**
     * Offset in milliseconds from the KEY_OFFSET argument; getInt gives 0 if it is absent.
     */
    private int offsetMillis = 0;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Counts each creation of this screen's view in a counter shared through WeatherAdHolder.
        WeatherAdHolder.screenViewCount++;
        initViews();
        return rootView;
    }

    private void updateItems() {
        // Clearing first keeps repeated calls from duplicating days.
        items.clear();
        items.addAll(days);
        if (FeatureFlags.SHOW_ADS) {
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        dayList = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupBanner();
        // Arguments must be set, with KEY_DAY holding a serializable ArrayList of DataDay, since
        // updateItems adds every element of it.
        Bundle bundle = getArguments();
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offsetMillis = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        tvAddressName.setText(addressName);
        updateItems();
        // The day rows go in the third argument with the second left null, whereas the hourly
        // screens pass their hours second.
        adapter = new WeatherListAdapter(getActivity(), null,
                items, timeZone, offsetMillis,
                WeatherAdHolder.dailyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        dayList.setAdapter(adapter);
        // With no days, the list is hidden and MainActivity is asked to show the
        // bg_search_location background instead.
        if (items.size() == 0) {
            dayList.setVisibility(View.GONE);
            activity.hideViewsWithBackground(R.drawable.bg_search_location);
        } else {
            dayList.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public void setupBanner() {
        AdHelper.attachAdView(bannerBottom, WeatherAdHolder.topBanner);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A new adapter is built because the unit and time-format flags go in through its
        // constructor, so only a fresh one picks up the changed preference.
        adapter = new WeatherListAdapter(getActivity(), null,
                items, timeZone, offsetMillis, WeatherAdHolder.dailyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherListAdapter(getActivity(), null,
                items, timeZone, offsetMillis, WeatherAdHolder.dailyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
