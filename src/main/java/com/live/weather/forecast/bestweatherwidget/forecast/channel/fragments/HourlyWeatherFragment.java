/*
 * Shows one day's hourly forecast for a place given by coordinates, taken from a local cache or
 * else from the network. newInstance packs the address, time zone, coordinates and day time into
 * the arguments, and onCreate unpacks them and builds the fetcher. onCreateView builds the views
 * only when an address was given, then calls loadHourlyWeather. A cache hit goes straight to
 * showWeather; otherwise the fetch result returns through onSuccess, which parses the JSON, shows
 * it and saves it under the same address key that loadHourlyWeather looks up.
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
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

public class HourlyWeatherFragment extends BaseWeatherFragment {

    /**
     * Day time in seconds since the epoch. It is multiplied by 1000 before formatting and passed
     * unchanged to the cache and the fetcher.
     */
    private long time;
    private String addressName;
    private String timeZone;
    private double latitude = 0;
    private double longitude = 0;
    private int offsetMillis = 0;
    private View rootView;

    private View progressBar;
    private TextView tvAddressName;
    private TextView tvHourlyTime;
    private ListView hourlyList;
    private LinearLayout bannerEmpty;
    private LinearLayout bannerBottom;
    private Toolbar toolbar;

    private WeatherListAdapter hourlyAdapter;
    private WeatherFetcher weatherRequester;
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private boolean useCurrentAddress = false;
    /**
     * True until data has been shown or a fetch has returned; updateBanners adds the empty-list
     * banner only once this is false and no hours are present.
     */
    private boolean needsLoad = true;
    /**
     * Set once showWeather has replaced the date label with one built from the response's offset.
     */
    private boolean titleSet = false;
    private DataDay dataDay;

    /**
     * Must be called before the view is created, because loadHourlyWeather reads it to choose the
     * cache key.
     */
    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    /**
     * Must be set before showWeather runs; only then does the adapter get this day's moon phase.
     */
    public void setDataDay(DataDay dataDay) {
        this.dataDay = dataDay;
    }

    /**
     * The arguments use the keys that onCreate reads back. The presence of address_name marks them
     * as complete.
     */
    public static HourlyWeatherFragment newInstance(String addressName,
                                                    String timeZone,
                                                    double latitude,
                                                    double longitude,
                                                    long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timeZone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);
        HourlyWeatherFragment hourlyWeatherFragment = new HourlyWeatherFragment();
        hourlyWeatherFragment.setArguments(bundle);
        return hourlyWeatherFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without these arguments the fragment keeps its defaults and has no fetcher, and
        // onCreateView falls back to Fragment's default, which returns no view.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            weatherRequester = new WeatherFetcher(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyWeather();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvHourlyTime = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        updateBanners();
        // The spinner stays visible until a cache hit, a missing network, or a fetch result or
        // error hides it.
        progressBar.setVisibility(View.VISIBLE);
        tvAddressName.setText(addressName);
        // The first label is built while offsetMillis is still 0 and uses the app's date pattern.
        // showWeather swaps in a localized date once the real offset is known.
        String label = getContext().getString(R.string.title_hourly_weather)
                + " " + DateFormatter.formatPattern(time * 1000L,
                offsetMillis, AppUtils.getDateFormatPattern(getContext()));
        tvHourlyTime.setText(label);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void loadHourlyWeather() {
        // The cache key is the coordinates joined by a comma. For example, 21.03 and 105.85 give
        // "21.03,105.85".
        // The current location's key is "CurrentAddress", as onSuccess saves it.
        String address = useCurrentAddress ? "CurrentAddress" : latitude + "," + longitude;
        // The lookup uses the day time and the address key; a null result means nothing is cached.
        WeatherEntity weatherEntity = ApplicationModules.getInstants()
                .getHourlyWeatherData(getContext(), time, address);
        if (weatherEntity != null) {
            needsLoad = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else {
            // When offline with nothing cached, only a toast is shown and needsLoad stays true.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The response arrives in onSuccess or onError.
                weatherRequester.requestWeatherHourly(latitude, longitude, time);
            }
        }
    }

    public void updateBanners() {
        AdHelper.attachAdView(bannerBottom, WeatherAdHolder.topBanner);
        // The extra banner in bannerEmpty appears only after data has arrived empty. Before any
        // load, needsLoad is true, so it is skipped.
        if (!needsLoad && hourlyItems.isEmpty()) {
            AdHelper.attachAdView(bannerEmpty, WeatherAdHolder.topBanner);
        }
    }

    private void setHourlyItems(List<DataHour> hourlyData) {
        // A null list leaves the previous items in place.
        if (hourlyData != null) {
            hourlyItems.clear();
            hourlyItems.addAll(hourlyData);
        }
    }

    public void showWeather(WeatherEntity weatherData) {
        needsLoad = false;
        if (weatherData != null) {
            try {
                // The offset is in hours and may be fractional: "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms. A non-numeric value leaves offsetMillis at its prior value.
                offsetMillis = (int) (Float.parseFloat(weatherData
                        .getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignore) {

            }
            if (!titleSet) {
                String label = getContext().getString(R.string.title_hourly_weather)
                        + " " + DateFormatter.formatDateStyleLocalized(
                        time * 1000L, offsetMillis, getContext());
                tvHourlyTime.setText(label);
                titleSet = true;
            }
            // Replaces the items, then builds a new adapter with them in the hourly slot and no
            // day list.
            setHourlyItems(weatherData.getHourly().getData());
            timeZone = weatherData.getTimezone();
            hourlyAdapter = new WeatherListAdapter(getActivity(), hourlyItems, null,
                    weatherData.getTimezone(), offsetMillis,
                    WeatherAdHolder.hourlyListConfig, isFahrenheitTemperature(), isTimeFormat12h());
            if (dataDay != null) {
                hourlyAdapter.setMoonPhase(dataDay.getMoonPhase());
            }
            hourlyList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // An empty result hides the list and shows the background. It then calls updateBanners
            // again, now that needsLoad is false, so the empty-state banner is attached.
            if (hourlyItems.size() == 0) {
                hourlyList.setVisibility(View.GONE);
                activity.hideViewsWithBackground(R.drawable.bg_search_location);
                updateBanners();
            } else {
                hourlyList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String tag) {
        super.onSuccess(requestType, result, tag);
        // The spinner is hidden and needsLoad is cleared for any request type, even if parsing
        // later fails.
        progressBar.setVisibility(View.GONE);
        needsLoad = false;
        // Only hourly responses are handled; the fetcher's fetching flag is cleared before
        // parsing.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setFetching(false);
            WeatherEntity weatherData = JsonUtil.fromJson(result, WeatherEntity.class);
            if (weatherData != null) {
                try {
                    // A response without a currently block is neither shown nor saved.
                    if (weatherData.getCurrently() != null) {
                        showWeather(weatherData);
                        // The address key follows loadHourlyWeather's scheme, and the request tag
                        // is passed along with it to the save call.
                        String addressKey = latitude + "," + longitude;
                        if (useCurrentAddress) {
                            addressKey = "CurrentAddress";
                        }
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), tag,
                                addressKey, weatherData);
                    }
                } catch (final Exception e) {
                    // Any failure while showing or saving is only logged, so the view may be left
                    // partly updated.
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
        // Only hides the spinner. No message is shown and needsLoad is left unchanged.
        super.onError(requestType, code, message);
        progressBar.setVisibility(View.GONE);
    }
}
