/*
 * Base class for the weather screens' fragments. It implements the network and weather-update
 * callback interfaces with empty bodies, so subclasses override only what they need and call these
 * super versions first. onCreate registers the fragment with each listener list held by
 * WeatherAdHolder, and onDestroy removes it. While the fragment lives, updates broadcast through
 * those lists reach its overrides. It also reads the 12-hour time, Fahrenheit and
 * hidden-background preferences through PreferenceHelper, using the context from BaseActivity, and
 * subclasses pass these to their list adapters.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.alert.AlertListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.current.CurrentWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.daily.DailyWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.hourly.HourlyWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.moonphase.MoonPhaseListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.units.UnitsListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener,
        WeatherListener,
        CurrentWeatherListener,
        DailyWeatherListener,
        HourlyWeatherListener,
        AlertListener,
        MoonPhaseListener,
        UnitsListener {
    /**
     * Taken from MainActivity.getInstance() when the fragment object is built, not when it
     * attaches. Subclasses use it to call hideViewsWithBackground when their list is empty.
     */
    public MainActivity activity = MainActivity.getInstance();
    /**
     * Built in onCreate with this fragment as its callback.
     */
    private WeatherFetcher weatherFetcher;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherFetcher = new WeatherFetcher(this);

        // These register with the shared listener lists on WeatherAdHolder. They are removed again
        // in onDestroy(), so any registration added here needs a matching unregister there.
        WeatherAdHolder.dailyWeatherListeners.register(this);
        WeatherAdHolder.hourlyWeatherListeners.register(this);
        WeatherAdHolder.currentWeatherListeners.register(this);
        WeatherAdHolder.alertListeners.register(this);
        WeatherAdHolder.moonPhaseListeners.register(this);
        WeatherAdHolder.unitsListeners.register(this);
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String tag) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType requestType, int code, String message) {

    }

    /**
     * Returns the context that BaseActivity reports as current, not the host supplied by Fragment.
     * Subclasses cast this result to AppCompatActivity to install their toolbar, so it must be one
     * when their views are built.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentContext();
    }

    @Override
    public void onDestroy() {
        // This undoes the registrations made in onCreate(Bundle) before handing on to super.onDestroy().
        WeatherAdHolder.dailyWeatherListeners.unregister(this);
        WeatherAdHolder.hourlyWeatherListeners.unregister(this);
        WeatherAdHolder.currentWeatherListeners.unregister(this);
        WeatherAdHolder.alertListeners.unregister(this);
        WeatherAdHolder.moonPhaseListeners.unregister(this);
        WeatherAdHolder.unitsListeners.unregister(this);
        super.onDestroy();
    }

    /**
     * These do nothing here. DailyWeatherFragment and SavedHourlyFragment rebuild their adapters
     * in their overrides.
     */
    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onCurrentWeatherUpdated() {
    }

    @Override
    public void onDailyWeatherUpdated() {
    }

    @Override
    public void onHourlyWeatherUpdated() {
    }


    @Override
    public void onAlertsUpdated() {
    }

    @Override
    public void onMoonPhaseUpdated() {
    }

    @Override
    public void onDataReloaded() {

    }

    /**
     * Empty hooks that a subclass may override; nothing in this class calls them.
     */
    public void onPauseDetail() {
    }

    public void onStopDetail() {
    }

    /**
     * The preference is stored as a string. Boolean.parseBoolean yields true only for "true" in
     * any letter case, so a null or any other value means 24-hour time.
     */
    public boolean isTimeFormat12h() {
        String sTypeTimeFormat = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext());
        return Boolean.parseBoolean(sTypeTimeFormat);
    }

    /**
     * Unlike the two string-backed flags, this one is read as a stored boolean.
     */
    public boolean isHideBgImage() {
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    /**
     * Same string-to-boolean rule as isTimeFormat12h: only "true", ignoring case, selects
     * Fahrenheit.
     */
    public boolean isFahrenheitTemperature() {
        String fahrenheit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext());

        return Boolean.parseBoolean(fahrenheit);
    }

    /**
     * Concatenating with "" turns a null message into the text "null". The toast uses
     * MainActivity's instance, not getContext().
     */
    public void showToast(String message) {
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }
}
