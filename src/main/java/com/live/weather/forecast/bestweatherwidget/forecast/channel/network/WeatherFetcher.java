/*
 * Requests forecast data through UrlBuilder's proxy URLs and reports to a WeatherListener over two
 * independent channels. The main channel uses requestType, which defaults to WEATHER_REQUEST; the
 * hourly channel fetches one timestamp as WEATHER_REQUEST_HOURLY. Each channel allows one request
 * at a time through its fetching flag and arms a 10-second Handler timeout after sending. A reply
 * is accepted only if it contains both "timezone" and "hourly". The public fetch methods first
 * skip the request when the stored data is fresh enough. Skips, rejections, bad replies and
 * timeouts all reach onError with code -101 and an empty message.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

import android.os.Handler;
import android.util.Log;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.BaseApplication;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WeatherFetcher{
    private WeatherListener listener;
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    /**
     * The two-argument constructor replaces this label, which also changes the tag that
     * timeoutTask cancels, e.g. WIDGET_WEATHER gives GET_WEATHER_DATAWIDGET_WEATHER.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * One in-flight guard per channel; set when a request starts and cleared by its result, its
     * timeout or setFetching.
     */
    private boolean fetching = false;
    private boolean fetchingHourly = false;
    /**
     * Passed back as the tag on main-channel successes.
     */
    private String tag = "";

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only if no result arrived within the 10 seconds, since a result clears fetching
            // first.
            if(fetching) {
                DebugLog.loge("Cancel get weather data");
                fetching = false;
                // Volley's cancelAll(Object) matches the tag by identity; the tag is built anew.
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + requestType.toString()).equals(request.getTag()));

                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        }
    };

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if(fetchingHourly) {
                DebugLog.loge("Cancel get weather data hourly");
                fetchingHourly = false;
                // Same as timeoutTask, for the hourly channel and its own tag.
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyRequestType.toString()).equals(request.getTag()));

                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

    public WeatherFetcher(WeatherListener listener){
        this.listener = listener;
    }

    public WeatherFetcher(RequestType requestType, WeatherListener listener){
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setTag(String tag){
        this.tag = tag;
    }

    public void setFetching(boolean fetching){
        // Lets a caller override the main-channel guard, e.g. clearing it so the next request is
        // not rejected.
        this.fetching = fetching;
    }

    public void fetchWeather(double lat, double lng, long lastUpdatedTime){
        DebugLog.loge("getWeatherData");
        // Skip the request when the data was updated less than 15 minutes ago
        if(lastUpdatedTime > 0
                && System.currentTimeMillis() - lastUpdatedTime < 900000L){
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: "
                    + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdatedTime, "HH:mm:ss"));
            // A skip is reported as an error: data updated 10 minutes ago gives 600000 < 900000
            // ms, so no request is sent; a lastUpdatedTime of 0 or less always fetches.
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        requestWeather(lat, lng);
    }

    public void fetchWeatherCached(double lat, double lng, long lastUpdatedTime){
        // Skip the request when the data was updated less than 30 minutes ago
        if(lastUpdatedTime > 0
                && System.currentTimeMillis() - lastUpdatedTime < 1800000L){
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: "
                    + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdatedTime, "HH:mm:ss"));
            // Data updated 20 minutes ago gives 1200000 < 1800000 ms, so this also skips;
            // otherwise it behaves like fetchWeather.
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        requestWeather(lat, lng);
    }

    private void requestWeather(double lat, double lng){
        // A call made while a request is in flight is reported as an error, not queued.
        if(fetching){
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }else{
            fetching = true;
        }

        VolleyRequestHelper requestHelper = new VolleyRequestHelper();
        String url = UrlBuilder.buildForecastUrl(lat, lng);
        // This local shadows the field; with the default type it is
        // GET_WEATHER_DATAWEATHER_REQUEST, the string that timeoutTask matches on.
        String tag = "GET_WEATHER_DATA" + requestType.toString();
        requestHelper.requestWithCallback(url, tag, true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object object) {
                fetching = false;
                if (success) {
                    String response = String.valueOf(object);
                    // Any reply lacking either marker, like a failed request, falls through to
                    // onError below.
                    if (response != null && !response.isEmpty()
                            && response.contains("timezone") && response.contains("hourly")) {

                        if (listener != null) {
                            // WeatherFetcher.this.tag reaches the field past the shadowing local,
                            // so the value from setTag is returned, not the Volley tag.
                            listener.onSuccess(requestType, response, WeatherFetcher.this.tag);
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        });

        // Created lazily, bound to the Looper of the thread that makes the first request.
        if(timeoutHandler == null){
            timeoutHandler = new Handler();
        }
        // Removing first leaves a single pending timeout and restarts the 10-second window for the
        // newest request.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 10000L);
    }

    public void requestWeatherHourly(double lat, double lng, final long timestamp){
        // The hourly channel has its own guard, so it can run while a main request is pending.
        if(fetchingHourly){
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
            return;
        }else{
            fetchingHourly = true;
        }

        VolleyRequestHelper requestHelper = new VolleyRequestHelper();
        String url = UrlBuilder.buildHourlyForecastUrl(lat, lng, timestamp);
        String tag = "GET_WEATHER_DATA" + hourlyRequestType.toString();
        requestHelper.requestWithCallback(url, tag, true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object object) {
                fetchingHourly = false;

                if (success) {
                    String response = String.valueOf(object);
                    if (response != null && !response.isEmpty()
                            && response.contains("timezone") && response.contains("hourly")) {

                        if (listener != null) {
                            // The requested timestamp comes back as the tag, so a listener can
                            // match each reply to its request.
                            listener.onSuccess(hourlyRequestType, response, String.valueOf(timestamp));
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        });

        // Same lazy creation and restart as for the main channel, with a separate Handler and
        // task.
        if(hourlyTimeoutHandler == null){
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10000L);
    }
}
