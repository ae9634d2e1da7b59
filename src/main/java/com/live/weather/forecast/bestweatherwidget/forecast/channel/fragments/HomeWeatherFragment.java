/*
 * Shows the home weather page for one saved address: it reads the address, draws cached weather or
 * starts a network fetch, and fills every view from a WeatherEntity. setAddress chooses between an
 * ad page and the weather page. For weather, it draws the entity cached under the address id and
 * calls refreshWeatherData when that cache is stale or absent; a fetched response comes back
 * through onSuccess, which stamps it, draws it, caches it and refreshes the widgets. updateUI is
 * the one renderer: it stores weatherData, currently, today, hourlyData, dailyData, timezone and
 * timeOffset, which the unit-change callbacks, click handlers and detail dialogs later reuse. The
 * hourly temperature chart is built on an io thread with RxJava and drawn on the main thread, and
 * right-to-left layouts reverse that chart and scroll the forecast lists to their right end.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.DailyChartAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.DailyForecastAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.HourlyForecastAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.custom.SuperscriptValueFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.BarChartItem;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Precipitation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Pressure;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppLinks;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ActionListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.TouchInterceptListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

/**
 * Registered as the swipe-refresh listener, the click listener for the "more" rows and detail
 * texts, and the item listener of both forecast adapters, so all of those call back into this
 * fragment. The activity field and the setting checks such as isFahrenheitTemperature and
 * isTimeFormat12h are inherited, not declared here.
 */
public class HomeWeatherFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ItemClickListener, TouchInterceptListener,
        ActionListener {

    /**
     * All bound once in bindViews; updateUI writes them from an entity and the update... callbacks
     * rewrite single groups of them when a unit or format setting changes.
     */
    private TextView tvSummary, tvHumidity, tvMoonPhases, tvUvIndex, tvSunrise, tvSunset, tvTemperature,
            tvMaxTemperature, tvMinTemperature, tvRainProbability,
            tvWind, tvPrecipitation, tvWillHome, tvDewPoint, tvCloudCover, tvPressure, tvHour, tvHourType,
            tvDate, tvTypeTemperature, tvChanceOfRain, tvDetailCurrently, tvDetailWeatherDetail;
    private RecyclerView rvChartDaily;
    private RecyclerView rvHour, rvDay;
    /**
     * Starts as an empty Currently and is replaced by updateUI with the entity's current
     * conditions. The unit callbacks, updateWindSpeed and the detail dialogs read this field, so
     * before the first draw they see the empty object's values.
     */
    private Currently currently = new Currently();
    private ImageView ivPrecipType;
    /**
     * Null until the first updateUI. refreshWeatherData draws fresh cached data only while this is
     * still null, and the hourly chart source emits an empty list while it is null.
     */
    private WeatherEntity weatherData;
    private ImageView ivMoonPhases;
    private LinearLayout llDetailCurrently, homeWeatherLayout, llNativeAdBottom,
            llAdsTwo, llNativeHomePage, llDetailWeather;
    private RelativeLayout adsLayout;
    private LineChart lineChart;
    /**
     * Set only through setAddress. In updateUI it decides whether the entity is also written to
     * preferences and whether the parsed offset may be replaced by the device's zone offset.
     */
    private boolean loadFromNetwork;
    private WeatherFetcher weatherFetcher;
    private Address address = new Address();
    private SwipeRefreshLayout swipeRefreshLayout;
    private DailyForecastAdapter dailyAdapter;
    private HourlyForecastAdapter hourlyAdapter;
    private LinearLayout llClickLocation;
    private View rootView;
    private ImageView ivRateHome, ivShareHome;
    /**
     * Taken from the entity in updateUI and handed to the daily adapter and the child screens;
     * updateTimes treats null as "nothing drawn yet" and does nothing.
     */
    private String timezone;
    /**
     * Milliseconds added to every UTC timestamp before formatting; 0 until an entity supplies an
     * offset.
     */
    private int timeOffset = 0;
    private ImageView ivWeatherHome;
    /**
     * First entry of the daily list, set by updateUI; the min/max temperature views and the
     * currently dialog read it.
     */
    private DataDay today = new DataDay();
    /**
     * Capped at 24 entries by updateUI; its emptiness gates both "more" rows in onClick.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList();
    private ArrayList<DataDay> dailyData = new ArrayList();
    /**
     * Created on the first detail click and reused for every later one.
     */
    private ForecastDetailDialogs detailDialog;
    private ScrollView scrollWeather;
    /** The scroll listener the last updateUI added; the next one removes it before adding its own. */
    private ViewTreeObserver.OnScrollChangedListener updateScrollListener;
    private ScrollView scrollAds;
    private LinearLayout llAdBottom;

    /**
     * The address and the load flag are stored as arguments under "Address" and "Load";
     * onCreateView reads back only "Address", and loadFromNetwork is set through setAddress.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean load) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", load);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Must run before any other use of the view fields, since every view reference is looked
        // up in bindViews.
        bindViews();

        // Four or more saved addresses hide the add-location button; a null list or up to three
        // entries show it. setAddress repeats the same check.
        if (Preference.getAddressList(getContext()) != null &&
                Preference.getAddressList(getContext()).size() > 3) {
            activity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            activity.getAddLocationButton().setVisibility(View.VISIBLE);
        }

        // Replaces the default empty Address with the one passed to newInstance.
        address = (Address) getArguments().getSerializable("Address");
        // The fetcher gets this fragment as its callback target; onSuccess handles its
        // WEATHER_REQUEST result and clears its fetching flag.
        weatherFetcher = new WeatherFetcher(this);
        return rootView;
    }

    /**
     * A null address is ignored entirely, keeping the previous address and page. This method uses
     * views found in bindViews, so it has to be called after onCreateView.
     */
    public void setAddress(Address address, boolean loadFromNetwork) {
        if (address != null) {
            this.address = address;
            this.loadFromNetwork = loadFromNetwork;
            // The ad flag decides, below, whether this page shows banners or weather.
            boolean adView = this.address.isAdView();
            assert activity != null;
            if (Preference.getAddressList(getContext()) != null &&
                    Preference.getAddressList(getContext()).size() > 3) {
                activity.getAddLocationButton().setVisibility(View.GONE);
            } else {
                activity.getAddLocationButton().setVisibility(View.VISIBLE);
            }
            // A current-location address with no name gets the localized "current location" text,
            // written into the Address object itself. The title set next, and the name onSuccess
            // stamps on a response, both use it.
            if ((this.address.getFormatted_address() == null ||
                    this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
            activity.setTitleText(this.address.getFormatted_address());
            // Ad page: the weather layout is hidden, both banners are attached, the ad scroll view
            // is moved to the top, and no weather is read or fetched.
            if (adView) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdHelper.attachAdView(llAdsTwo, WeatherAdHolder.topBanner);
                AdHelper.attachAdView(llNativeHomePage, WeatherAdHolder.middleBanner);
                scrollAds.fullScroll(ScrollView.FOCUS_UP);
            } else {
                // Weather page: the ad layout is hidden and the weather scroll view returns to the
                // top before any data is drawn.
                homeWeatherLayout.setVisibility(View.VISIBLE);
                adsLayout.setVisibility(View.GONE);
                scrollWeather.fullScroll(ScrollView.FOCUS_UP);
                if (this.address != null) {
                    // An address without geometry draws nothing and fetches nothing, so the page
                    // keeps whatever it showed before.
                    if (this.address.getGeometry() != null) {
                        // The cache is keyed by ApplicationModules.getAddressId(address);
                        // onSuccess saves responses under the same key.
                        WeatherEntity cachedEntity = ApplicationModules.getInstants().
                                getWeatherData(getContext(), ApplicationModules.getAddressId(this.address));
                        if (cachedEntity != null) {
                            // The background follows the cached icon at once, before the age
                            // check, so a stale cache still sets the image.
                            activity.setHomeImage(AppUtils.getBackgroundForIcon(cachedEntity.getCurrently().getIcon()),
                                    isHideBgImage());
                            // cached data older than 30 minutes is refreshed
                            if (System.currentTimeMillis() - cachedEntity.getUpdatedTime() >
                                    1800000L) {
                                // This only starts the fetch. updateUI(cachedEntity) below still draws the
                                // old cache at once, and the response redraws through onSuccess. A
                                // cache between 15 and 30 minutes old is shown with no fetch at
                                // all, because this line is not reached.
                                refreshWeatherData();
                            }
                            updateUI(cachedEntity);
                        } else {
                            // No cache: only the fetch starts, and the page stays as it was until
                            // onSuccess or onError.
                            refreshWeatherData();
                        }
                    }
                }
            }
        }
    }

    /**
     * For an ad address this matches the ad branch of setAddress, attaching the middle banner
     * before the top one. Otherwise only the top banner is attached into the bottom slot; this
     * method does not change that slot's visibility, which bindViews set to GONE.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(llNativeHomePage, WeatherAdHolder.middleBanner);
            AdHelper.attachAdView(llAdsTwo, WeatherAdHolder.topBanner);
            scrollAds.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachAdView(llAdBottom, WeatherAdHolder.topBanner);
        }
    }

    /**
     * Needs a context, an address, its geometry and its location; if any is missing it returns at
     * once with no change to the spinner or the page.
     */
    private void refreshWeatherData() {
        if (getContext() != null &&
                address != null &&
                address.getGeometry() != null &&
                address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
            try {
                // The cache is read again here instead of trusting the caller, so onRefresh and
                // setAddress both get the same freshness rule.
                WeatherEntity currentEntity = ApplicationModules.getInstants().
                        getWeatherData(getContext(), ApplicationModules.getAddressId(address));
                // data stored less than 15 minutes ago is reused
                if (currentEntity != null && System.currentTimeMillis() - currentEntity.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: "
                            + UtilsLib.getDateTime(currentEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    // Data under 15 minutes old is drawn only when nothing has been drawn yet;
                    // otherwise the page stays as it is, so a pull-to-refresh within that window
                    // just ends the spinner.
                    if (weatherData == null) {
                        updateUI(currentEntity);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    activity.setLocationClickable(true);
                } else {
                    // Stale or missing cache with a network: a progress dialog is shown and the
                    // fetch started; onSuccess and onError hide the dialog again.
                    if (UtilsLib.isNetworkConnect(getContext())) {
                        AppUtils.showProgress(getContext(), getContext().getString(R.string.alert_loading_data));
                        weatherFetcher.fetchWeather(latitude, longitude, 0L);
                    } else {
                        // Offline: the default bg1 background is set, the spinner is stopped and a
                        // toast is shown; the views keep their previous content.
                        activity.setHomeImage(R.drawable.bg1, isHideBgImage());
                        swipeRefreshLayout.setRefreshing(false);
                        UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The spinner is turned on here, because this is also called from code, not only by the swipe
     * gesture. The location row is made clickable at once, while a fetch may still be in flight.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        refreshWeatherData();
        activity.setLocationClickable(true);
    }

    /**
     * Runs once from onCreateView after inflation. It sets the starting visibility: weather layout
     * shown, the currently-detail row hidden until updateUI's ellipsis check, and both bottom ad
     * slots hidden.
     */
    public void bindViews() {
        llClickLocation = rootView.findViewById(R.id.ll_click_location);
        // Tapping the location row opens the activity's location screen.
        llClickLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openMyLocation();
            }
        });
        llNativeHomePage = rootView.findViewById(R.id.ll_native_home_page);
        llAdsTwo = rootView.findViewById(R.id.ll_ads_two);
        llAdBottom = rootView.findViewById(R.id.ll_AdView_Botton);
        llNativeAdBottom = rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        llDetailCurrently = rootView.findViewById(R.id.ll_detail_currently);
        llDetailWeather = rootView.findViewById(R.id.ll_detail_weather_detail);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        // Stays hidden until updateUI finds the summary text cut off.
        llDetailCurrently.setVisibility(View.GONE);
        llDetailWeather.setVisibility(View.VISIBLE);
        lineChart = rootView.findViewById(R.id.line_chart_hourly);
        rvChartDaily = rootView.findViewById(R.id.rvChartDaily);
        tvDetailCurrently = rootView.findViewById(R.id.tv_detail_currently);
        tvDetailWeatherDetail = rootView.findViewById(R.id.tv_detail_weather_detail);
        tvChanceOfRain = rootView.findViewById(R.id.tv_chance_of_rain);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // Makes onRefresh the handler for the pull gesture.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.red_strip);
        scrollWeather = rootView.findViewById(R.id.scrollWeather);
        scrollAds = rootView.findViewById(R.id.scroll_page_ads);
        assert activity != null;
        tvHourType = rootView.findViewById(R.id.tvHourType);
        tvDate = rootView.findViewById(R.id.tvDate);
        tvHour = rootView.findViewById(R.id.tvHour);
        tvTemperature = rootView.findViewById(R.id.tvTemperature);
        tvTypeTemperature = rootView.findViewById(R.id.tvTypeTemperature);
        tvMaxTemperature = rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = rootView.findViewById(R.id.tvMinTemperature);
        tvRainProbability = rootView.findViewById(R.id.tv_rain_probability);
        tvWind = rootView.findViewById(R.id.tvWind);
        tvSummary = rootView.findViewById(R.id.tvSummary);
        ivPrecipType = rootView.findViewById(R.id.ivPrecipType);
        ivRateHome = rootView.findViewById(R.id.iv_rate_home);
        ivShareHome = rootView.findViewById(R.id.iv_share_home);
        tvHumidity = rootView.findViewById(R.id.tvHumidity);
        tvPrecipitation = rootView.findViewById(R.id.tvPrecipitation);
        tvWillHome = rootView.findViewById(R.id.tvWillHome);
        tvSunrise = rootView.findViewById(R.id.tvSunrise);
        tvDewPoint = rootView.findViewById(R.id.tvDewPoint);
        tvCloudCover = rootView.findViewById(R.id.tvCloudCover);
        tvUvIndex = rootView.findViewById(R.id.tv_uv_index);
        tvPressure = rootView.findViewById(R.id.tvPressure);
        tvSunset = rootView.findViewById(R.id.tvSunset);
        ivWeatherHome = rootView.findViewById(R.id.ivWeatherHome);
        tvMoonPhases = rootView.findViewById(R.id.tv_moon_phases);
        ivMoonPhases = rootView.findViewById(R.id.iv_moon_phases);
        rvDay = rootView.findViewById(R.id.rvDay);
        rvHour = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);
        llNativeAdBottom.setVisibility(View.GONE);
        llAdBottom.setVisibility(View.GONE);
        // The two "more" rows and the two detail texts are handled by the switch in onClick.
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        rvHour.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        tvDetailCurrently.setOnClickListener(this);
        tvDetailWeatherDetail.setOnClickListener(this);
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollAds.fullScroll(ScrollView.FOCUS_UP);
        // pull-to-refresh only works while the page is scrolled to the top
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // This listener is never removed; updateUI adds a second, removable listener with the
            // same rule, so both set the same enabled state on each scroll.
            if (scrollWeather.getScrollY() == 0) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        });
        // Share and rate buttons hand off to AppLinks with the hosting activity or context.
        ivShareHome.setOnClickListener(v -> AppLinks.shareApp(getActivity()));
        ivRateHome.setOnClickListener(v -> AppLinks.openAppPage(getContext()));
    }

    /**
     * The progress dialog and spinner are cleared for every request type; only WEATHER_REQUEST
     * responses are parsed and drawn here.
     */
    @Override
    public void onSuccess(RequestType requestType, String message, String url) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        AppUtils.hideProgress();
        swipeRefreshLayout.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Cleared before parsing, so the flag is cleared even when the JSON yields no entity.
            weatherFetcher.setFetching(false);
            WeatherEntity weatherResponse = JsonUtil.fromJson(message, WeatherEntity.class);
            // An unparseable response draws nothing and saves nothing; the spinner still stops and
            // the location row becomes clickable.
            if (weatherResponse != null) {
                // The name and the current time are stamped before drawing and saving, so the 15-
                // and 30-minute age checks in refreshWeatherData and setAddress measure from this
                // moment.
                weatherResponse.setAddressFormatted(address.getFormatted_address());
                weatherResponse.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherResponse);
                // The response is cached after it has been drawn, under the same address id the
                // cache reads use.
                if (address != null) {
                    ApplicationModules.getInstants().
                            saveWeatherData(getContext(), ApplicationModules.getAddressId(address), weatherResponse);
                }
                // Widgets are refreshed only after the new entity has been saved.
                AppUtils.refreshWidgets(getContext());
            }
            swipeRefreshLayout.setRefreshing(false);
            activity.setLocationClickable(true);
        }
        // The superclass is called for every request type, after this fragment's own handling.
        super.onSuccess(requestType, message, url);
    }

    /**
     * Only onNext acts: it trims the list and draws it. onError does nothing, so a failure in the
     * source leaves the chart as it was.
     */
    public Observer<ArrayList<Integer>> createHourlyObserver() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ArrayList<Integer> temperatures) {
                showFirstHours(temperatures);
            }

            // only the first 24 hours are drawn
            public void showFirstHours(ArrayList<Integer> temperatures) {
                // Copies indexes 0 to 23 and stops at index 24, so a 30-entry list gives 24 values
                // and a 10-entry list gives all 10.
                ArrayList<Integer> temp = new ArrayList();
                for (int i = 0; i < temperatures.size(); i++) {
                    if (i != 24) {
                        temp.add(temperatures.get(i));
                    } else break;
                }
                // An empty list reaches showHourlyChart, which then draws nothing.
                showHourlyChart(temp);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Reads weatherData when the subscription runs on the io thread, not when the Observable is
     * created. It uses the entity's full hourly list, not the capped hourlyData, which is why the
     * observer trims to 24.
     */
    public Observable<ArrayList<Integer>> createHourlyTemperatureSource() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
                ArrayList<Integer> temperatures = new ArrayList<>();
                // With no entity or no hourly entries it still emits one empty list, which the
                // chart ignores.
                if (weatherData != null && !weatherData.getHourly().getData().isEmpty()) {
                    for (int i = 0; i < weatherData.getHourly().getData().size(); i++) {
                        DataHour hour = weatherData.getHourly().getData().get(i);
                        // Fahrenheit values are rounded as they are, so 71.6 becomes 72; for
                        // Celsius the converted value is rounded instead, replacing this one.
                        int temperature = (int) Math.round(hour.getTemperature());
                        if (!isFahrenheitTemperature()) {
                            temperature = (int) Math.round(AppUtils.fahrenheitToCelsius(hour.getTemperature()));
                        }
                        temperatures.add(temperature);
                    }
                }
                // At most one list is emitted, followed by completion, and nothing is emitted
                // after disposal.
                if (!emitter.isDisposed()) {
                    emitter.onNext(temperatures);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Builds the list off the main thread and delivers it to the observer on the main thread,
     * where views may be touched. Every call makes a new subscription.
     */
    public void loadHourlyTemperatures() {
        createHourlyTemperatureSource().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(createHourlyObserver());
    }

    /**
     * Skipped when there is no daily data. Each day becomes a bar holding its spread, minimum and
     * maximum; after all days are read, every bar gets the largest spread as progressMax, so the
     * bars share one scale. Spreads of 13, 8 and 10 give progressMax 13 on all three.
     */
    public void loadDailyBarChart() {
        if (weatherData != null && weatherData.getDaily() != null && !weatherData.getDaily().getData().isEmpty()) {
            int max = 0;
            ArrayList<BarChartItem> items = new ArrayList<>();
            for (DataDay dataDay : weatherData.getDaily().getData()) {
                // Math.round returns a long that is stored as a double, so these already hold
                // whole numbers before the subtraction below.
                double maxTemperature = Math.round(dataDay.getTemperatureMax());
                double minTemperature = Math.round(dataDay.getTemperatureMin());
                if (!isFahrenheitTemperature()) {
                    // Rounded as the page's max and min are, so -2.7 becomes -3.
                    maxTemperature = Math.round(AppUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()));
                    minTemperature = Math.round(AppUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()));
                }
                // The bar length is the day's spread in the displayed unit, between the whole
                // degrees shown, so 23.8 and 11.2 become 24 and 11, a spread of 13.
                int progress = (int) Math.abs(maxTemperature - minTemperature);
                if (max < progress) {
                    max = progress;
                }
                // Spread, minimum and maximum are passed as ints.
                items.add(new BarChartItem(progress, (int) minTemperature, (int) maxTemperature));
            }
            // A second pass is needed because the largest spread is known only after every day has
            // been read.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).progressMax = max;
            }

            showDailyBars(items);
        }
    }

    /**
     * A new adapter is built on each call. From Android N, the list gets a minimum width of 56dp
     * per day, so seven days give 392dp.
     */
    public void showDailyBars(ArrayList<BarChartItem> items) {
        DailyChartAdapter adapter = new DailyChartAdapter(getContext(), items);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvChartDaily.setLayoutManager(horizontalLayoutManager);
        rvChartDaily.setItemAnimator(new DefaultItemAnimator());
        rvChartDaily.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            rvChartDaily.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * The adapter gets dailyData and timezone, with this fragment as item listener, so a tapped
     * day reaches onItemClick. The bar chart is rebuilt along with it, and any error is logged
     * instead of thrown.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvDay.setLayoutManager(horizontalLayoutManager);
            rvDay.setItemAnimator(new DefaultItemAnimator());
            rvDay.setAdapter(dailyAdapter);
            loadDailyBarChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                rvDay.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the 7-day scroll view is moved to its right end after
            // 100ms, where the start of the list sits; the delay gives the list time to lay out.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The adapter is built from hourlyData, timeOffset and the current unit and clock settings, so
     * it has to be rebuilt whenever any of them change; this fragment is passed as both of its
     * listeners.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, timeOffset,
                    isFahrenheitTemperature(), isTimeFormat12h(), this, this);
            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvHour.setLayoutManager(horizontalLayoutManager);
            rvHour.setItemAnimator(new DefaultItemAnimator());
            rvHour.setAdapter(hourlyAdapter);
            // The temperature chart above the list is rebuilt together with the list.
            loadHourlyTemperatures();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // From Android N, 12-hour format reserves 70dp per hour and 24-hour format 50dp,
                // so 24 hours need 1680dp or 1200dp.
                if (isTimeFormat12h()) {
                    rvHour.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    rvHour.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            // Same right-to-left rule as the daily list: the 24-hour scroll view moves to its
            // right end after 100ms.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Before API 17, the direction comes from the default locale; from API 17 on, it is read from
     * the resource configuration.
     */
    public boolean isRtl() {
        Configuration config = getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        else
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sorts a copy so the chart's own value order stays intact. The axis runs from the lowest
     * value minus 5 to the highest plus 2, so values from 18 to 27 give an axis of 13 to 29. An
     * empty list leaves the axis unchanged.
     */
    private void setChartAxisRange(ArrayList<Integer> data, YAxis rightAxis) {
        ArrayList<Integer> temperatures = new ArrayList<>(data);
        Collections.sort(temperatures);
        if (!temperatures.isEmpty()) {
            rightAxis.setAxisMaximum(temperatures.get(temperatures.size() - 1) + 2);
            rightAxis.setAxisMinimum(temperatures.get(0) - 5);
        }
    }

    /**
     * An empty list or a missing chart draws nothing. The chart is a static picture: dragging,
     * scaling, zoom, touch and the grid background are all turned off.
     */
    public void showHourlyChart(ArrayList<Integer> temperatures) {
        if (lineChart != null && !temperatures.isEmpty()) {
            updateChartLayoutParams();
            lineChart.getDescription().setEnabled(false);
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);
            lineChart.setTouchEnabled(false);
            lineChart.setDrawGridBackground(false);
            lineChart.setDragDecelerationEnabled(false);
            // In right-to-left layouts the values are reversed, so [10, 12, 15] is drawn as [15,
            // 12, 10] and the first hour lands at the right, matching the reversed hour list.
            if (isRtl()) {
                ArrayList<Integer> temp = new ArrayList();
                for (int i = (temperatures.size() - 1); i >= 0; i--) {
                    temp.add(temperatures.get(i));
                }
                drawTemperatureChart(temp);
            } else {
                drawTemperatureChart(temperatures);
            }
            lineChart.getLegend().setEnabled(false);
            XAxis xAxis = lineChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            // The X axis and the legend are hidden, so the chart shows only the line, its fill and
            // the value labels.
            xAxis.setLabelCount(0);
            lineChart.getXAxis().setEnabled(false);
        }
    }

    /**
     * rightAxis holds the chart's left axis; it gets the range from setChartAxisRange and is then
     * hidden, and the real right axis is turned off too.
     */
    public void drawTemperatureChart(ArrayList<Integer> temperatures) {
        YAxis rightAxis = lineChart.getAxisLeft();
        setChartAxisRange(temperatures, rightAxis);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);

        ArrayList<Entry> values = new ArrayList<Entry>();
        // Each value's x position is its index, 0 to n-1, so points line up with the list columns
        // only when both hold the same hours.
        for (int i = 0; i < temperatures.size(); i++) {
            values.add(new Entry(i, temperatures.get(i), null));
        }
        // Once the chart has a data set, only its values are replaced, and the styling from the
        // first build stays.
        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) lineChart.getData().getDataSetByIndex(0)).setValues(values);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            // First build: a filled line with no circles, and value labels formatted by
            // SuperscriptValueFormatter.
            LineDataSet dataSet = new LineDataSet(values, "");
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#ead709"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueFormatter(new SuperscriptValueFormatter(getContext()));

            // From API 18 the fill is the fade_white drawable; on older versions it is plain
            // white.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                dataSet.setFillDrawable(drawable);
            } else {
                dataSet.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(dataSet);

            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            lineChart.setData(lineData);
        }
        // Both paths end with a redraw.
        lineChart.invalidate();
    }

    /**
     * Margins are 16dp each side in 12-hour format and 7dp in 24-hour format. The cast requires
     * the chart's parent to be a LinearLayout.
     */
    public void updateChartLayoutParams() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lineChart.getLayoutParams();
        if (isTimeFormat12h()) {
            lp.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            lp.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            lp.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            lp.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        lineChart.setLayoutParams(lp);
    }

    /**
     * Draws a weather entity into every view. It does nothing when getContext() returns null or the entity
     * is null. When loadFromNetwork is set, the entity is also stored under
     * KEY_ADD_DATABASE_WEATHER.
     */
    private void updateUI(WeatherEntity weatherResponse) {
        if (getContext() != null) {
            if (loadFromNetwork) {
                PreferenceHelper.saveObjectSPR(weatherResponse, "KEY_ADD_DATABASE_WEATHER", getContext());
            }
            if (weatherResponse != null) {
                DebugLog.loge("updateUI");
                weatherData = weatherResponse;

                // offset is given in hours, stored in milliseconds
                try {
                    // For example, an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. A
                    // text that does not parse leaves the previous timeOffset, which is 0 on the
                    // first draw.
                    timeOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000f);
                } catch (NumberFormatException ex) {
                }

                // Both scroll views return to the top on every draw.
                scrollWeather.fullScroll(ScrollView.FOCUS_UP);
                scrollAds.fullScroll(ScrollView.FOCUS_UP);
                currently = weatherData.getCurrently();
                if (loadFromNetwork) {
                    // For the current location only (the device is there):
                    // When the data came from the network, the offset parsed above is replaced by
                    // the device's own zone offset: the raw offset, plus DST savings when DST is
                    // in effect now. For example, a device at UTC+1 with one hour of DST active
                    // gives 3,600,000 + 3,600,000 = 7,200,000 ms. The result is also saved under
                    // KEY_HOME_ADDRESS_OFFSET.
                    int deviceOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        deviceOffset += TimeZone.getDefault().getDSTSavings(); // DST savings
                    }
                    if (timeOffset != deviceOffset && address.isCurrentAddress) {
                        timeOffset = deviceOffset;
                    }

                    PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
                }
                // A summary containing "Humid" (case-sensitive) replaces the icon with the
                // humidity drawable, and this one resource is used for both ivWeatherHome and
                // ivPrecipType.
                int iconRes = AppUtils.getWeatherIconRes(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconRes = R.drawable.humidity;
                }
                timezone = weatherResponse.getTimezone();
                // Entity times are in seconds and are multiplied by 1000 before formatting. tvHour
                // briefly gets the observation time, until updateClock below overwrites it.
                tvDate.setText(DateFormatter.formatPatternLocalized(currently.getTime() * 1000L, timeOffset, "EEE", getContext())
                        + " "
                        + DateFormatter.formatDateStyleLocalized(currently.getTime() * 1000L, timeOffset, getContext()));
                tvHour.setText(DateFormatter.formatPattern(currently.getTime() * 1000L, timeOffset, "HH:mm"));
                tvSummary.setText(AppUtils.formatSummary(currently.getSummary(), getContext()));
                hourlyData = weatherResponse.getHourly().getData();
                // More than 24 entries are cut to indexes 0 to 23 in a new list, so the entity's
                // own list is not shortened; 24 or fewer are kept as they are.
                if (hourlyData != null && hourlyData.size() > 24) {
                    ArrayList<DataHour> temp = new ArrayList<>();
                    for (int i = 0; i <= 23; i++) {
                        temp.add(hourlyData.get(i));
                    }
                    hourlyData = temp;
                }
                dailyData = weatherResponse.getDaily().getData();
                // The daily list has to hold at least one day, since today and the sunrise, sunset
                // and moon phase lines all read index 0.
                today = dailyData.get(0);
                // The 24-hour pattern gives e.g. "06:05"; the 12-hour pattern adds the AM/PM
                // marker.
                if (!isTimeFormat12h()) {
                    tvSunrise.setText(DateFormatter.formatPattern(weatherResponse.getDaily().getData().get(0)
                            .getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                    tvSunset.setText(DateFormatter.formatPattern(weatherResponse.getDaily().getData().get(0)
                            .getSunsetTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    tvSunrise.setText(DateFormatter.formatPattern(weatherResponse.getDaily().getData().get(0)
                            .getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                    tvSunset.setText(DateFormatter.formatPattern(weatherResponse.getDaily().getData().get(0)
                            .getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
                }
                updateClock();
                // The entity's temperatures are shown unchanged in Fahrenheit and passed through
                // fahrenheitToCelsius otherwise; every value is rounded to a whole degree.
                if (isFahrenheitTemperature()) {
                    tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                    tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
                    tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
                    tvTypeTemperature.setText("F");
                } else {
                    if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                            & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    tvMinTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                    tvMaxTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
                    tvTypeTemperature.setText("C");
                }
                ivWeatherHome.setImageResource(iconRes);
                // Cloud cover and humidity are fractions scaled to percent, so 0.456 shows as
                // "46%".
                tvCloudCover.setText((Math.round(currently.getCloudCover() * 100)) + "%");
                tvHumidity.setText(Math.round(currently.getHumidity() * 100) + "%");
                // The moon phase is stored as text and parsed to a double; text that does not
                // parse throws out of updateUI here.
                tvMoonPhases.setText(AppUtils.getMoonPhaseName(Double.parseDouble(weatherResponse.getDaily().getData().get(0).getMoonPhase()), getContext()));
                ivMoonPhases.setImageResource(AppUtils.getMoonPhaseIcon(Double.parseDouble(weatherResponse.getDaily().getData().get(0).getMoonPhase())));
                StringBuilder uvIndex = new StringBuilder();
                // The UV value is truncated, not rounded, so 5.8 shows as 5, followed by its label
                // in brackets.
                uvIndex.append((int) currently.getUvIndex()).append(" ");
                uvIndex.append("(").append(AppUtils.getUvIndexLabel(getContext(), currently.getUvIndex()))
                        .append(")");
                tvUvIndex.setText(uvIndex.toString());

                StringBuilder chanceOfRain = new StringBuilder();
                // The precipitation type label is added in brackets only when the type is not
                // "none". A probability of "0.4" adds " 40", a null probability adds " 0", and
                // text that does not parse also gives " 0".
                if (!AppUtils.isPrecipTypeNone(getContext(), currently.getPrecipType())) {
                    chanceOfRain.append("(")
                            .append(AppUtils.getPrecipTypeLabel(getContext(), currently.getPrecipType()))
                            .append(")");
                }
                try {
                    chanceOfRain.append(" ")
                            .append((int) (Float.parseFloat(currently.getPrecipProbability() == null
                                    ? "0" : currently.getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    chanceOfRain.append(" 0");
                }
                chanceOfRain.append("%");
                // After trimming, the text is e.g. "(label) 40%", or "40%" with no type, and it
                // goes into two views.
                tvChanceOfRain.setText(chanceOfRain.toString().trim());
                tvRainProbability.setText(chanceOfRain.toString().trim());
                // Up to six decimals with no trailing zeros, so 0.25 shows as "0.25" and 2.0 as
                // "2".
                DecimalFormat decimalFormat = new DecimalFormat("#0.######");
                if (isFahrenheitTemperature()) {
                    tvDewPoint.setText("" + Math.round(currently.getDewPoint()));
                    tvWillHome.setText("" + Math.round(currently.getApparentTemperature()));
                } else {
                    tvDewPoint.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
                    tvWillHome.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                }
                updateWindSpeed();
                // The millimetre setting, also the default, converts the intensity; any other
                // setting shows the raw value with the inch unit.
                String precipitation = SharedPreference.getString(getContext(), "PRECIPITATION_UNIT",
                        Precipitation.mm.toString());
                if (precipitation.equals(Precipitation.mm.toString())) {
                    tvPrecipitation.setText(decimalFormat.format(AppUtils.toMillimetres(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
                } else {
                    tvPrecipitation.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
                }
                // mmHg and inHg are converted from the raw value; hPa and every other setting,
                // including the mbar default, show it rounded as it is.
                String pressureUnit = SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                        Pressure.mbar.toString());
                if (pressureUnit.equals(Pressure.mmHg.toString())) {
                    tvPressure.setText(String.valueOf(Math.round(AppUtils.hpaToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
                } else if (pressureUnit.equals(Pressure.inHg.toString())) {
                    tvPressure.setText(String.valueOf(Math.round(AppUtils.hpaToInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
                } else if (pressureUnit.equals(Pressure.hPa.toString())) {
                    tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
                } else {
                    tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
                }
                // Rebuilding both lists also rebuilds the hourly chart and the daily bars from the
                // new weatherData.
                setupHourlyList();
                setupDailyList();
                ivPrecipType.setImageResource(iconRes);
                activity.setHomeImage(AppUtils.getBackgroundForIcon(currently.getIcon()), isHideBgImage());
                // The listener from the previous draw is removed before the new one is added, so
                // repeated draws do not pile up listeners.
                scrollWeather.getViewTreeObserver().removeOnScrollChangedListener(updateScrollListener);
                updateScrollListener = () -> {
                    if (scrollWeather.getScrollY() == 0) {
                        swipeRefreshLayout.setEnabled(true);
                    } else {
                        swipeRefreshLayout.setEnabled(false);
                    }
                };
                scrollWeather.getViewTreeObserver().addOnScrollChangedListener(updateScrollListener);

                // Posted so the check runs after tvSummary has been laid out; the currently-detail
                // row is shown only when the summary is cut off.
                tvSummary.post(() -> {
                    if (AppUtils.isTextEllipsized(tvSummary)) {
                        llDetailCurrently.setVisibility(View.VISIBLE);
                    } else {
                        llDetailCurrently.setVisibility(View.GONE);
                    }
                });

                scrollHourlyToNow();
            }
        }
    }

    /**
     * Posted to the main-thread handler so it runs after the list adapter is set. In right-to-left
     * layouts rvHour jumps to its last position; in left-to-right layouts nothing happens.
     */
    private void scrollHourlyToNow() {
        new Handler().post(() -> {
            if (isRtl()) {
                try {
                    rvHour.scrollToPosition(rvHour.getAdapter().getItemCount() - 1);
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            }
        });
    }

    /**
     * The unit setting defaults to km/h. Km/h, m/s, knots and ft/s are converted from the raw
     * speed; any other setting shows the raw value with the mile unit. The result reads "<speed>
     * <unit>, <direction>", with the direction taken from the wind bearing.
     */
    private void updateWindSpeed() {
        if (currently != null) {
            StringBuilder builder = new StringBuilder();
            String windSpeedType = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT",
                    WindSpeed.Kmh.toString());
            if (windSpeedType.equals(WindSpeed.Kmh.toString())) {
                builder.append(String.valueOf(Math.round(AppUtils.toKmh(currently.getWindSpeed()))));
                builder.append(" ").append(getContext().getString(R.string.distance_km));
            } else if (windSpeedType.equals(WindSpeed.Ms.toString())) {
                builder.append(String.valueOf(Math.round(AppUtils.toMs(currently.getWindSpeed()))));
                builder.append(" ").append(getContext().getString(R.string.distance_ms));
            } else if (windSpeedType.equals(WindSpeed.Knot.toString())) {
                builder.append(String.valueOf(Math.round(AppUtils.toKnots(currently.getWindSpeed()))));
                builder.append(" ").append(getContext().getString(R.string.distance_knot));
            } else if (windSpeedType.equals(WindSpeed.Fts.toString())) {
                builder.append(String.valueOf(Math.round(AppUtils.toFts(currently.getWindSpeed()))));
                builder.append(" ").append(getContext().getString(R.string.distance_fts));
            } else {
                builder.append(String.valueOf(Math.round(currently.getWindSpeed())));
                builder.append(" ").append(getContext().getString(R.string.distance_mi));
            }
            builder.append(", ").append(AppUtils.getWindDirection(currently.getWindBearing(), getContext()));
            tvWind.setText(builder.toString());
        }
    }

    /**
     * Reapplies the temperature unit to the same views updateUI fills, from the stored currently
     * and today, then rebuilds both lists so the adapter, chart and bars follow the new unit.
     */
    @Override
    public void updateTemperatures() {
        super.updateTemperatures();
        if (isFahrenheitTemperature()) {
            tvWillHome.setText("" + Math.round(currently.getApparentTemperature()));
            tvTemperature.setText("" + Math.round(currently.getTemperature()));
            tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            tvTypeTemperature.setText("F");
            tvDewPoint.setText("" + Math.round(currently.getDewPoint()));
        } else {
            tvDewPoint.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            tvWillHome.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            tvMinTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            tvMaxTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            tvTypeTemperature.setText("C");
            if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                    & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            } else {
                tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
        }

        setupHourlyList();
        setupDailyList();
    }

    /**
     * Uses the same rule as updateUI's precipitation line; a change to one has to be made in both.
     */
    @Override
    public void updatePrecipitation() {
        super.updatePrecipitation();
        DecimalFormat decimalFormat = new DecimalFormat("#0.######");
        String typePrecip = SharedPreference.getString(getContext(), "PRECIPITATION_UNIT",
                Precipitation.mm.toString());
        if (typePrecip.equals(Precipitation.mm.toString())) {
            tvPrecipitation.setText(decimalFormat.format(AppUtils.toMillimetres(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            tvPrecipitation.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Uses the same unit chain as updateUI; mbar stays the fallback for any setting not matched.
     */
    @Override
    public void updatePressure() {
        super.updatePressure();
        String pressureUnit = SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString());
        if (pressureUnit.equals(Pressure.mmHg.toString())) {
            tvPressure.setText(String.valueOf(Math.round(AppUtils.hpaToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (pressureUnit.equals(Pressure.inHg.toString())) {
            tvPressure.setText(String.valueOf(Math.round(AppUtils.hpaToInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        } else if (pressureUnit.equals(Pressure.hPa.toString())) {
            tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    /**
     * With a null currently it falls back to the default bg1 image.
     */
    @Override
    public void updateBackground() {
        super.updateBackground();
        if (currently != null) {
            activity.setHomeImage(AppUtils.getBackgroundForIcon(currently.getIcon()),
                    isHideBgImage());
        } else {
            activity.setHomeImage(R.drawable.bg1, isHideBgImage());
        }
    }

    @Override
    public void updateWindSpeedOnly() {
        super.updateWindSpeedOnly();
        updateWindSpeed();
    }

    /**
     * A null timezone means no entity has been drawn, so nothing is done. Otherwise sunrise,
     * sunset and the clock are reformatted, and the hourly list is rebuilt because the clock
     * format sets its item width and chart margins; the daily list is not rebuilt.
     */
    @Override
    public void updateTimes() {
        super.updateTimes();
        if (timezone != null) {
            if (!isTimeFormat12h()) {
                tvSunrise.setText(DateFormatter.formatPattern(weatherData.getDaily().getData().get(0)
                        .getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                tvSunset.setText(DateFormatter.formatPattern(weatherData.getDaily().getData().get(0)
                        .getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                tvSunrise.setText(DateFormatter.formatPattern(weatherData.getDaily().getData().get(0)
                        .getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                tvSunset.setText(DateFormatter.formatPattern(weatherData.getDaily().getData().get(0)
                        .getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            updateClock();
            setupHourlyList();
        }
    }

    @Override
    public void updateDate() {
        super.updateDate();
        // Uses formatDateTimeLine, not the "EEE" plus date-style pair that updateUI writes into
        // the same view.
        tvDate.setText(DateFormatter.formatDateTimeLine(getContext(), timeOffset));
    }

    /**
     * The progress dialog and spinner are cleared for every request type. For weather requests the
     * location row becomes clickable again and, unless the code is -101, the background is reset
     * to bg1.
     */
    @Override
    public void onError(RequestType requestType, int code, String message) {
        AppUtils.hideProgress();
        swipeRefreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // The fetcher clears its own in-flight flag; a -101 from its in-flight check must not.
            activity.setLocationClickable(true);
            if (code != -101) {
                activity.setHomeImage(R.drawable.bg1, isHideBgImage());
            }
            swipeRefreshLayout.setRefreshing(false);
            // A null or empty message shows no toast.
            if (message != null && !message.isEmpty()) showToast(message);
        }
        super.onError(requestType, code, message);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The superclass runs first; afterwards the background is reset to bg1 and the spinner
        // stopped.
        super.onErrorResponse(error);
        activity.setHomeImage(R.drawable.bg1, isHideBgImage());
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Both "more" rows do nothing until a drawn entity has supplied hourly data. Each passes the
     * lists, timezone, offset and address name to a new child fragment, locks the drawer closed
     * and replaces this screen through the activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    activity.dailyFragment = new DailyWeatherFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    activity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    activity.replaceFragment(activity.dailyFragment, true);
                }
                break;

            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    activity.weatherFragment = new SavedHourlyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    activity.weatherFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    activity.replaceFragment(activity.weatherFragment, true);
                }
                break;

            case R.id.tv_detail_currently:
                // The dialog helper is created on the first detail click and reused afterwards.
                if (detailDialog == null) {
                    detailDialog = new ForecastDetailDialogs();
                }
                detailDialog.showCurrentlyDialog(getContext(), currently, timeOffset, today);
                break;

            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new ForecastDetailDialogs();
                }
                // The weather-detail dialog gets the whole entity as well as the current
                // conditions.
                detailDialog.showWeatherDetailDialog(getContext(), weatherData, currently, timeOffset);
                break;

            default:
                break;
        }
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onPauseDetail() {
        super.onPauseDetail();
    }

    /**
     * Required by ActionListener; no action is taken here.
     */
    @Override
    public void onViewAction(View view, boolean closeScreen) {

    }

    /**
     * Only taps on a day row act. The position indexes the entity's daily list, and that day's
     * time, the address coordinates and the timezone open an hourly screen for the day. A missing
     * geometry or a bad position throws inside the try and is only logged.
     */
    @Override
    public void onItemClick(View view, int position, boolean value) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherData != null) {
                        String nameAddress = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long time = weatherData.getDaily().getData().get(position).getTime();
                        activity.forecastFragment = HourlyWeatherFragment
                                .newInstance(nameAddress, timezone, lat, lng, time);
                        if (address.isCurrentAddress) {
                            // The child screen is told when the address is the device's current
                            // location.
                            activity.forecastFragment.setUseCurrentAddress(true);
                        }
                        activity.forecastFragment.setDataDay(weatherData.getDaily().getData().get(position));
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        activity.replaceFragment(activity.forecastFragment, true);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onStopDetail() {
        super.onStopDetail();
    }

    /**
     * Shows the present clock time shifted by timeOffset. updateUI
     * first writes the observation time into tvHour and then calls this method, so tvHour ends up
     * showing the current time.
     */
    @Override
    public void updateClock() {
        // In 12-hour format the time and the AM/PM marker go into two views; in 24-hour format the
        // marker view is cleared. Formatting errors are logged and leave the previous text.
        try {
            if (!isTimeFormat12h()) {
                tvHour.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                tvHourType.setText("");
            } else {
                tvHour.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                tvHourType.setText(DateFormatter.formatCurrentTime(timeOffset, "a"));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
