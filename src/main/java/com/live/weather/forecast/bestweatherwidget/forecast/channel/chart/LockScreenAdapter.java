/*
 * Builds the two pages of a lock-screen ViewPager from one WeatherEntity forecast and keeps the
 * clock on them current. Page 0 is bound by bindHomeContent with the clock, address, current
 * temperature, unlock bar, settings and camera buttons and an hourly strip. Page 1 is bound by
 * bindBannerContent with detailed readings, sunrise and sunset, moon phase, and hourly and daily
 * lists. The constructor registers a minute-tick receiver and three listener lists, so the owner
 * must later call unregisterTimeReceiver. refreshContent swaps in a new forecast and makes the
 * pager rebuild both pages. The settings dialog writes preferences, schedules or cancels alarms,
 * and can stop the lock-screen service.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Precipitation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.ServiceLockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AlarmHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.ConnectivityChecker;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ActionListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.TouchInterceptListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.daily.DailyWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.moonphase.MoonPhaseListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.units.UnitsListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.customview.UnlockBar;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator.InterceptableParent;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Also registered as a listener for moon phase, units and daily weather, and handed to both hourly
 * adapters as their callback target.
 */
public class LockScreenAdapter extends PagerAdapter
        implements ActionListener, DailyWeatherListener, MoonPhaseListener, UnitsListener {

    private ScreenCallback screenCallback;
    /**
     * Receives clicks from the share, rate, settings, camera and Done buttons; the boolean passed
     * is true for a tap and false for the dialog's Done.
     */
    private TouchInterceptListener actionListener;
    private Context context;

    /**
     * Clock views of the most recently bound home page, written by bindHomeContent and read by
     * updateTime; until then updateTime does nothing.
     */
    private TextView hourText;
    private TextView amPmText;
    /**
     * May be null; every call to it checks for null except the unlock bar's touch listener and the
     * dialog's Done handler.
     */
    private InterceptableParent indicatorListener;

    private WeatherEntity weather;
    /**
     * Forecast location's UTC offset in milliseconds, used to format hourly times and sunrise and
     * sunset; stays 0 when the offset can't be parsed.
     */
    private int timeOffsetMillis = 0;

    private String address;
    private ConnectivityChecker connectivityChecker;
    private ViewPager viewPager;


    /**
     * Registered for ACTION_TIME_TICK, which the system sends once a minute, so the shown clock
     * moves on without any polling.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public LockScreenAdapter(Service context, WeatherEntity weather, String address, TouchInterceptListener actionListener,
                             ScreenCallback screenCallback, InterceptableParent indicatorListener,
                             ConnectivityChecker connectivityChecker, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.actionListener = actionListener;
        this.screenCallback = screenCallback;
        this.indicatorListener = indicatorListener;
        this.address = address;
        WeatherAdHolder.moonPhaseListeners.register(this);
        WeatherAdHolder.unitsListeners.register(this);
        WeatherAdHolder.dailyWeatherListeners.register(this);
        this.connectivityChecker = connectivityChecker;
        this.viewPager = viewPager;
        // The receiver is registered here, at construction and not per page, so it lives until
        // unregisterTimeReceiver is called.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (FeatureFlags.SHOW_ADS) {
        }
        if (weather != null) {
            try {
                // The offset string is in hours and may be fractional: "5.5" gives 5.5 * 3,600,000
                // = 19,800,000 ms, and "-3" gives -10,800,000 ms.
                timeOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // ignore, use default value of zero
            }
        }
    }

    /**
     * Meant to be called once by the owner when the lock screen goes away; unregistering a
     * receiver that is not registered throws IllegalArgumentException, which the catch only logs.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // Exactly two pages: index 0 is the home page and index 1 is the detail page.
        return 2;
    }

    /**
     * Takes a newer forecast and redraws both pages with it (getItemPosition rebuilds them).
     */
    public void refreshContent(WeatherEntity weather) {
        this.weather = weather;
        if (weather != null) {
            try {
                // On a bad offset the value from the earlier forecast stays, so pages built
                // afterwards keep the old offset.
                timeOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // ignore, keep the previous value
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Because every page reports POSITION_NONE, each notifyDataSetChanged destroys and
        // re-instantiates both pages with new ViewHolders.
        return POSITION_NONE;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Prevent ViewPager from taking over the scrolling we are doing now.
     */
    @Override
    public void disallowParentIntercept(View view, final int position) {
        // The request only holds for the current gesture; ViewGroup clears it when a new touch
        // starts.
        viewPager.requestDisallowInterceptTouchEvent(true);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions other than 0 and 1 would return this blank view, which is never added to the
        // container; getCount keeps them from being asked for.
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflated with a null parent, so the view is added by hand; index 0 keeps it
                // first among the pager's children.
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;
                container.addView(view, 0);
                // Each page gets its own new ViewHolder, which also owns that page's settings
                // dialog.
                bindHomeContent(view, new ViewHolder());
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;
                // Appended, so it also goes in when refreshContent rebuilds this page before page 0
                // (an index greater than the child count throws).
                container.addView(view);
                bindBannerContent(view, new ViewHolder());
                break;
        }
        return view;
    }

    /**
     * Fills the detail views from the current forecast and does nothing while weather is null.
     * Daily entry 0 is treated as today, so an empty daily list throws from get(0), and nothing in
     * this method catches it.
     */
    private void bindBannerContent(View view, ViewHolder holder) {

        if (weather != null) {

            Currently currently = weather.getCurrently();
            ArrayList<DataDay> listDataDay = weather.getDaily().getData();
            ArrayList<DataHour> listDataHour = weather.getHourly().getData();
            DataDay dataToday = weather.getDaily().getData().get(0);
            String timezone = weather.getTimezone();
            int iconRes = AppUtils.getWeatherIconRes(weather.getCurrently().getIcon());
            // The match is case-sensitive: a summary such as "Humid and Overcast" replaces the
            // condition icon with the humidity drawable.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }

            // The preference is stored as a string: only "true" in any case gives Fahrenheit, and
            // null or any other text shows Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            holder.llTopAd = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            holder.llBottomAd = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            holder.tvTemperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            holder.tvTypeTemperatureDetails = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            holder.tvTempMaxDetails = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            holder.tvTempMinDetails = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);

            holder.tvWindDetails = (TextView) view.findViewById(R.id.tv_wind_details);
            holder.tvWindSpeedDetails = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            holder.tvSummaryDetails = (TextView) view.findViewById(R.id.tv_summary_details);
            holder.ivPrecipType = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            holder.rvDayDetails = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            holder.rvHourDetails = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);


            holder.tvName = (TextView) view.findViewById(R.id.tv_name_lock);
            holder.tvHumidity = (TextView) view.findViewById(R.id.tvHumidity);
            holder.tvPrecipitation = (TextView) view.findViewById(R.id.tvPrecipitation);
            holder.tvWillHome = (TextView) view.findViewById(R.id.tvWillHome);
            holder.tvSunrise = (TextView) view.findViewById(R.id.tvSunrise);
            holder.tvDewPoint = (TextView) view.findViewById(R.id.tvDewPoint);
            holder.tvCloudCover = (TextView) view.findViewById(R.id.tvCloudCover);
            holder.tvPressure = (TextView) view.findViewById(R.id.tvPressure);
            holder.tvSunset = (TextView) view.findViewById(R.id.tvSunset);
            holder.tvChanceOfRain = (TextView) view.findViewById(R.id.tv_chance_of_rain);
            holder.tvUvIndex = (TextView) view.findViewById(R.id.tv_uv_index);
            holder.tvMoonPhases = (TextView) view.findViewById(R.id.tv_moon_phases);
            holder.ivMoonPhases = (ImageView) view.findViewById(R.id.iv_moon_phases);
            holder.ivWeatherHome = (ImageView) view.findViewById(R.id.ivWeatherHome);
            holder.ivShareLock = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            holder.ivRateLock = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

            // Selecting the TextView lets a marquee ellipsize setting scroll a long address.
            holder.tvName.setText(address);
            holder.tvName.setSelected(true);
            holder.ivShareLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewAction(v, true);
                }
            });
            holder.ivRateLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewAction(v, true);
                }
            });

            // Cloud cover is a fraction: 0.734 * 100 = 73.4, rounded to 73, shows "73 %". Humidity
            // below uses the same scaling.
            holder.tvCloudCover.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + " %");
            holder.ivPrecipType.setImageResource(iconRes);
            holder.ivWeatherHome.setImageResource(iconRes);
            holder.tvHumidity.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + " %");
            holder.tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " "
                    + context.getString(R.string.unit_mbar));
            // Forecast temperatures arrive in Fahrenheit and are only converted when Celsius is
            // chosen; the dew point has no unit suffix.
            holder.tvDewPoint.setText(String.valueOf(Math.round(isFahrenheit ? currently.getDewPoint() : AppUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            holder.tvSummaryDetails.setText(AppUtils.formatSummary(currently.getSummary(), context));
            holder.tvWindDetails.setText(AppUtils.getWindDirection((currently.getWindBearing()), context));
            holder.tvUvIndex.setText(AppUtils.getUvIndexText(context, currently.getUvIndex()));
            // Moon phase comes from today's daily entry as a string; a value that isn't a number
            // throws NumberFormatException here.
            holder.tvMoonPhases.setText(AppUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()),
                    context));
            holder.ivMoonPhases.setImageResource(AppUtils.getMoonPhaseIcon(Double.parseDouble(weather
                    .getDaily().getData().get(0).getMoonPhase())));

            // Builds the chance-of-rain label as an optional "(type)" followed by a percentage.
            // With no precipitation type and a probability of "0.5" it becomes " 50%", which trim
            // turns into "50%".
            StringBuilder builder = new StringBuilder();
            if (!AppUtils.isPrecipTypeNone(context, currently.getPrecipType())) {
                builder.append("(")
                        .append(AppUtils.getPrecipTypeLabel(context, currently.getPrecipType()))
                        .append(")");
            }

            try {
                builder.append(" ")
                        .append((int) (Float.parseFloat(currently.getPrecipProbability() == null
                                ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                builder.append(" 0");
            }
            builder.append("%");
            holder.tvChanceOfRain.setText(builder.toString().trim());

            if (!is12Hour) {
                // Sunrise and sunset are Unix seconds; multiplying by 1000L turns them into
                // milliseconds in long arithmetic before the location offset is applied.
                holder.tvSunrise.setText(DateFormatter.formatPattern(
                        weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMillis, "HH:mm"));
                holder.tvSunset.setText(DateFormatter.formatPattern(
                        weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMillis, "HH:mm"));
            } else {
                holder.tvSunrise.setText(DateFormatter.formatPattern(
                        weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMillis, "hh:mm a"));
                holder.tvSunset.setText(DateFormatter.formatPattern(
                        weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMillis, "hh:mm a"));
            }
            // Prints up to six fraction digits with no trailing zeros and at least one integer
            // digit: 0.25 gives "0.25" and 2.0 gives "2".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");

            holder.tvWindSpeedDetails.setText(AppUtils.formatWindSpeed(context, (currently.getWindSpeed())));
            // A missing unit preference falls back to the mm name, so millimetres are the default;
            // any other stored value shows inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                holder.tvPrecipitation.setText(decimalFormat.format
                        (AppUtils.toMillimetres(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                holder.tvPrecipitation.setText(decimalFormat.format
                        (currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // The unit letter is set together with the numbers, so the label always matches the
            // scale used for them.
            if (isFahrenheit) {
                holder.tvWillHome.setText(String.valueOf(Math.round((currently.getApparentTemperature()))));
                holder.tvTypeTemperatureDetails.setText("f");
                holder.tvTemperatureDetails.setText(String.valueOf(Math.round(currently.getTemperature())));
                holder.tvTempMinDetails.setText(String.valueOf(Math.round(dataToday.getTemperatureMin())));
                holder.tvTempMaxDetails.setText(String.valueOf(Math.round(dataToday.getTemperatureMax())));

            } else {
                holder.tvWillHome.setText(String.valueOf(Math.round(
                        AppUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
                holder.tvTypeTemperatureDetails.setText("c");
                if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                        & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    holder.tvTemperatureDetails.setText(String.valueOf(
                            Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    holder.tvTemperatureDetails.setText(String.valueOf(
                            Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()))));
                }
                holder.tvTempMinDetails.setText(String.valueOf(
                        Math.round(AppUtils.fahrenheitToCelsius(dataToday.getTemperatureMin()))));
                holder.tvTempMaxDetails.setText(String.valueOf(
                        Math.round(AppUtils.fahrenheitToCelsius(dataToday.getTemperatureMax()))));
            }

            // The hourly adapter gets the location offset and both preferences so its times and
            // temperatures match this page; this adapter is passed as its callback.
            HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(context,
                    listDataHour, timeOffsetMillis, isFahrenheit, is12Hour, null, this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);


            holder.rvHourDetails.setLayoutManager(layoutManager);
            holder.rvHourDetails.setItemAnimator(new DefaultItemAnimator());
            holder.rvHourDetails.setAdapter(hourlyForecastAdapter);
            // The data is already in the adapter when it is set; this call only asks for a full
            // redraw of the list.
            hourlyForecastAdapter.notifyDataSetChanged();


            // The daily list is formatted by the forecast's timezone name rather than the numeric
            // offset.
            DayForecastAdapter dayForecastAdapter = new DayForecastAdapter(context,
                    listDataDay, timezone, isFahrenheit, null, null);

            LinearLayoutManager layoutManagerDay = new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL, false);


            holder.rvDayDetails.setLayoutManager(layoutManagerDay);
            holder.rvDayDetails.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off so the vertical day list doesn't scroll inside an
            // enclosing scrolling parent.
            holder.rvDayDetails.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and up the day list is given a minimum height of 600 pixels.
                holder.rvDayDetails.setMinimumHeight(600);
            }
            holder.rvDayDetails.setAdapter(dayForecastAdapter);
            dayForecastAdapter.notifyDataSetChanged();

            // Each touch first tells the indicator parent to stop the pager from intercepting,
            // then passes the event to the list's own handling and returns its result, so
            // horizontal hourly scrolls aren't taken as page swipes.
            holder.rvHourDetails.setOnTouchListener((v, event) -> {
                if (indicatorListener != null) {
                    indicatorListener.onPagerIntercept();
                }
                return holder.rvHourDetails.onTouchEvent(event);
            });
        }
    }


    /**
     * Wires the home page's controls even without a forecast, then fills weather data only when
     * weather is set. Everything runs inside one try, so an exception stops the bind wherever it
     * happens and the rest of the views keep their layout defaults.
     */
    private void bindHomeContent(View view, ViewHolder holder) {
        try {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            holder.tvSummary = (TextView) view.findViewById(R.id.tv_summary_lock);
            holder.tvTempType = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            holder.tvTimeHour = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            holder.tvTimeHome = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            holder.tvTimeDay = (TextView) view.findViewById(R.id.tv_time_day_lock);
            holder.tvTemperature = (TextView) view.findViewById(R.id.tv_temperature_lock);
            holder.tvTempMax = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            holder.tvTempMin = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            holder.tvWindSpeed = (TextView) view.findViewById(R.id.tv_wind_speed);

            holder.ivThumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);

            holder.rvHourWeather = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            holder.ivSetting = (ImageView) view.findViewById(R.id.iv_setting_lock);
            holder.ivCamera = (ImageView) view.findViewById(R.id.iv_camera_lock);
            holder.tvAddress = (TextView) view.findViewById(R.id.tv_address_lock);
            holder.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            // Storing these views makes the minute-tick receiver write to the clock on this page;
            // after a rebuild it writes to the new page instead.
            hourText = holder.tvTimeHour;
            amPmText = holder.tvTimeHome;
            // Resets the bar before attaching listeners, so a rebuilt page starts from the locked
            // position.
            holder.unlockBar.reset();
            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (indicatorListener != null) {
                        indicatorListener.onScreenClose();
                    }
                }
            });
            // Returning false leaves the event unconsumed, so the unlock bar still handles the
            // drag itself after the indicator is told.
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    indicatorListener.onTouchIntercept();
                    return false;
                }
            });

            holder.ivSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewAction(v, true);
                    // The host is notified before the dialog is shown.
                    showSettingsDialog(holder, v);
                }
            });

            holder.ivCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewAction(v, true);
                }
            });


            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay dataToday = weather.getDaily().getData().get(0);
                int iconRes = AppUtils.getWeatherIconRes(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconRes = R.drawable.humidity;
                }

                holder.unlockBar.setContentDescription("Gif");
                holder.tvAddress.setText(address);
                // The day label uses the device clock, not the forecast location's offset.
                holder.tvTimeDay.setText(AppUtils.formatDay(context, System.currentTimeMillis()));
                holder.tvSummary.setText(AppUtils.formatSummary(currently.getSummary(), context));
                holder.ivThumbnail.setImageResource(iconRes);

                // Fills the clock at once instead of waiting up to a minute for the next tick.
                updateTime();
                holder.tvWindSpeed.setText(AppUtils.formatWindSpeed(context, (currently.getWindSpeed())));
                if (isFahrenheit) {
                    holder.tvTemperature.setText("" + Math.round(currently.getTemperature()));
                    holder.tvTempMin.setText(String.valueOf(Math.round(dataToday.getTemperatureMin())));
                    holder.tvTempMax.setText(String.valueOf(Math.round(dataToday.getTemperatureMax())));
                    holder.tvTempType.setText("f");
                } else {
                    holder.tvTempType.setText("c");
                    if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                            & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        holder.tvTemperature.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        holder.tvTemperature.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())));
                    }
                    holder.tvTempMin.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataToday.getTemperatureMin()))));
                    holder.tvTempMax.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataToday.getTemperatureMax()))));
                }

                //RecyclerView hourly forecast
                ArrayList<DataHour> listDataHour = weather.getHourly().getData();

                HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(context, listDataHour,
                        timeOffsetMillis, isFahrenheit, is12Hour, null, this);

                LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL, false);

                holder.rvHourWeather.setLayoutManager(layoutManager);
                holder.rvHourWeather.setItemAnimator(new DefaultItemAnimator());
                holder.rvHourWeather.setAdapter(hourlyForecastAdapter);
                hourlyForecastAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // a failed bind leaves the page as it was inflated
        }
    }

    /**
     * Builds the settings dialog the first time it is opened for this holder and reuses it
     * afterwards; toggle states are reloaded from preferences on every open.
     */
    private void showSettingsDialog(ViewHolder holder, View view) {
        if (holder.dialog == null) {
            holder.dialog = new Dialog(context);
            // The transparent background lets the dialog layout's own shape show instead of the
            // default window frame.
            holder.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_rename, null);
            // The title feature must be requested before setContentView, or Android throws.
            holder.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A system-alert window type lets the dialog appear from a Service context, which has
            // no activity window to attach to.
            holder.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.dialog.setContentView(dialogView);
            holder.dialog.setCancelable(true);

            AppUtils.resizeDialogView(context, dialogView, 90, -1);
        }

        ToggleButton toggleLock = (ToggleButton) holder.dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton toggleNoti = (ToggleButton) holder.dialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = (TextView) holder.dialog.findViewById(R.id.tvDoneLock);
        // The two settings are stored differently: notifications as a "true"/"false" string, the
        // lock screen as a boolean.
        toggleNoti.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_NOTIFICATION", context)));
        toggleLock.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // Offline, the notification toggle can't be changed, and Done then keeps the stored
        // notification setting.
        if (connectivityChecker.isConnected()) {
            toggleNoti.setClickable(true);
        } else {
            toggleNoti.setClickable(false);
        }
        // Each open replaces the Done listener, so it always captures this dialog's toggles. The
        // lock screen choice is saved first, so the host's Done handling and the unlock broadcast
        // read it.
        tvDone.setOnClickListener(v -> {
            if (!toggleLock.isChecked()) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            }
            actionListener.onViewAction(v, false);
            holder.dialog.dismiss();
            sendUnlockBroadcast();
            if (connectivityChecker.isConnected()) {
                if (toggleNoti.isChecked()) {
                    // Turning notifications on schedules the daily alarms before recording "true";
                    // turning them off cancels them and records "false".
                    AlarmHelper.scheduleDailyAlarms(context);
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
                } else {
                    AlarmHelper.cancelDailyAlarms(context);
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }
            } else {
                // With no connection the notification choice isn't applied and a toast is shown
                // instead.
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            // Only switching the lock screen off does anything here. Leaving it on writes nothing.
            // Off (saved above): stop the service, then report the unlock.
            if (!toggleLock.isChecked()) {
                stopLockService();

                // Called without a null check, unlike the unlock bar's listener.
                indicatorListener.onScreenClose();
            }

        });
        holder.dialog.show();
    }

    /**
     * Stops the lock-screen service with an explicit intent naming ServiceLockScreen.
     */
    private void stopLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.stopService(intent);
    }

    /**
     * Sends an implicit broadcast with the app's unlock action and no extras; whichever receivers
     * are registered for that action handle it.
     */
    private void sendUnlockBroadcast() {
        Intent intent = new Intent("com.live.weather.forecast.bestweatherwidget.unlock");
        context.sendBroadcast(intent);
    }


    /**
     * Besides removing the page, this takes the adapter out of the three listener lists the
     * constructor joined, so the first page destroyed (including during a refresh) ends those
     * registrations.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        WeatherAdHolder.moonPhaseListeners.unregister(this);
        WeatherAdHolder.unitsListeners.unregister(this);
        WeatherAdHolder.dailyWeatherListeners.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their root view, which instantiateItem returns as the key.
        return view == ((View) object);
    }

    /**
     * Shows device-local time, not the forecast location's time. In 24-hour mode the AM/PM view is
     * cleared, and in 12-hour mode it gets the marker from pattern "a".
     */
    @Override
    public void updateTime() {
        if (hourText != null && amPmText != null) {
            try {
                boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!is12Hour) {
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                    hourText.setText(hour);
                    amPmText.setText("");
                } else {
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourText.setText(hour);
                    amPmText.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods; the adapter only stores the instance given to the constructor.
     */
    public interface ScreenCallback {

    }

    /**
     * Holds the views of both page layouts; each instance is filled only with the set for the page
     * it was created for, and the other fields stay null.
     */
    private class ViewHolder {

        TextView tvTimeHour;
        TextView tvTimeHome;
        TextView tvTimeDay;
        TextView tvTempType;
        TextView tvTemperature;
        TextView tvTempMax;
        TextView tvTempMin;
        TextView tvWindSpeed;
        TextView tvAddress;
        TextView tvSummary;
        ImageView ivThumbnail;
        UnlockBar unlockBar;
        ImageView ivSetting;
        ImageView ivCamera;
        RecyclerView rvHourWeather;

        TextView tvHumidity;
        TextView tvPrecipitation;
        TextView tvWillHome;
        TextView tvSunrise;
        TextView tvDewPoint;
        TextView tvCloudCover;
        TextView tvPressure;
        TextView tvSunset;
        TextView tvChanceOfRain;
        TextView tvUvIndex;
        TextView tvMoonPhases;
        ImageView ivMoonPhases;
        ImageView ivWeatherHome;

        TextView tvTemperatureDetails;
        TextView tvTypeTemperatureDetails;
        TextView tvTempMaxDetails;
        TextView tvTempMinDetails;
        ImageView ivPrecipType;
        TextView tvWindSpeedDetails;
        TextView tvWindDetails;
        /**
         * Created the first time showSettingsDialog runs for this holder and reused after that; a
         * rebuilt page starts with a new holder and so a new dialog.
         */
        private Dialog dialog;
        TextView tvSummaryDetails;

        RecyclerView rvHourDetails;
        RecyclerView rvDayDetails;

        LinearLayout llTopAd;
        LinearLayout llBottomAd;

        TextView tvName;
        ImageView ivShareLock;
        ImageView ivRateLock;
    }
}
