/*
 * Shows hourly rows passed in through the arguments, together with a day list, under a toolbar
 * with the address and a bottom banner ad, with no fetching. initViews copies the hours into
 * items. It builds a WeatherListAdapter from items, days, time zone, offset, the hourly list
 * config and the current preferences, then sets the first day's moon phase on it. The unit,
 * time-format and hourly-update callbacks each rebuild the adapter the same way, so the rows
 * redraw with the latest settings.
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
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.WeatherListAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;

import java.util.ArrayList;

public class SavedHourlyFragment extends BaseWeatherFragment {

    private View rootView;
    private TextView tvAddressName;
    private TextView tvHourlyTime;
    private Toolbar toolbar;
    private ListView hourlyList;
    private LinearLayout bannerBottom;

    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Typed as Object, but every adapter build casts its first element to DataDay, so it must hold
     * at least one DataDay.
     */
    private ArrayList<Object> days = new ArrayList<>();
    /**
     * Replaced by the KEY_HOURLY argument. If that argument is absent the field becomes null and
     * updateItems leaves items empty.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private WeatherListAdapter adapter;
    private String timeZone;
    private String addressName;
    private int offsetMillis = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Same shared view counter that DailyWeatherFragment increments.
        WeatherAdHolder.screenViewCount++;
        initViews();
        return rootView;
    }

    private void updateItems() {
        if (hourlyData != null) {
            items.clear();
            items.addAll(hourlyData);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvHourlyTime = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupBanner();
        // Arguments must be set with KEY_HOURLY and KEY_DAY, plus the time zone, offset and
        // address name; a missing offset reads as 0.
        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        days = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        updateItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        offsetMillis = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        tvAddressName.setText(addressName);
        // Unlike HourlyWeatherFragment's label, this title carries no date.
        tvHourlyTime.setText(getContext().getString(R.string.title_hourly_weather));
        adapter = new WeatherListAdapter(getActivity(), items, days,
                timeZone, offsetMillis, WeatherAdHolder.hourlyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        // The moon phase is read from the first entry of days, which is why the day list may not
        // be empty.
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no hours, the list is hidden and MainActivity shows the bg_search_location
        // background.
        if (items.size() == 0) {
            hourlyList.setVisibility(View.GONE);
            activity.hideViewsWithBackground(R.drawable.bg_search_location);
        } else {
            hourlyList.setVisibility(View.VISIBLE);
        }
    }

    public void setupBanner() {
        AdHelper.attachAdView(bannerBottom, WeatherAdHolder.topBanner);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), items, days,
                timeZone, offsetMillis, WeatherAdHolder.hourlyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherListAdapter(getActivity(), items, days,
                timeZone, offsetMillis, WeatherAdHolder.hourlyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHourlyWeatherUpdated() {
        super.onHourlyWeatherUpdated();
        // Rebuilds from the items and days read at creation, in the same way as the unit and
        // time-format callbacks.
        adapter = new WeatherListAdapter(getActivity(), items, days,
                timeZone, offsetMillis, WeatherAdHolder.hourlyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
