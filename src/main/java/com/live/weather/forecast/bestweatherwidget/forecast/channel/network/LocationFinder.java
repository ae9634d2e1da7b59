/*
 * Finds the device's location by IP in up to two network steps. If no API key is stored, it first
 * fetches one through the proxy, saves it in preferences and calls detectLocation again, which
 * then queries the IP service with that key. Each step posts a 10-second timeout on a Handler. A
 * result clears both pending timeouts, and a timeout that fires before its result cancels the
 * tagged Volley request. Outcomes reach the WeatherListener as CURRENT_LOCATION_IP, failures with
 * code -101.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

import android.content.Context;
import android.os.Handler;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.BaseApplication;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFinder {
    private WeatherListener listener;
    /**
     * Set when a key fetch starts and reset only when that fetch fails or times out, so repeated
     * detectLocation calls start at most one key fetch.
     */
    private boolean keyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * Volatile flags shared between the request callbacks and the timeout runnables; a ready flag
     * that is false means its step is still waiting for a result.
     */
    private volatile boolean locating = false;
    private volatile boolean keyReady = true;
    private volatile boolean locationReady = true;
    private Handler handler;
    /**
     * Shared by all instances: 10000 ms, that is 10 seconds, for each step.
     */
    private static  int timeoutMs = 10000;

    public LocationFinder(WeatherListener listener){
        this.listener = listener;
        // new Handler() binds to the calling thread's Looper, so the finder must be built on a
        // thread that has one, such as the main thread.
        handler = new Handler();
    }

    public boolean isLocating(){
        return locating;
    }

    public void detectLocation(final Context context){
        if(context == null){
            return;
        }

        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // Fetch the API key first if none is stored yet
        if(apiKey.isEmpty() && !keyRequested){
            requestApiKey(context);
        }else {
            DebugLog.loge("getAddressFromNetwork");
            // False until the callback runs, which lets locationTimeout tell a pending lookup from
            // a finished one.
            locationReady = false;
            locating = true;

            VolleyRequestHelper requestHelper = new VolleyRequestHelper();
            String url = UrlBuilder.buildIpFindUrl(apiKey);
            requestHelper.requestWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResultCallback() {
                @Override
                public void onResult(boolean success, Object object) {
                    locating = false;
                    locationReady = true;
                    // Clearing both timeouts stops a later run from reporting a second result for
                    // the same lookup.
                    handler.removeCallbacks(locationTimeout);
                    handler.removeCallbacks(keyTimeout);
                    // A success only counts if the body contains "country_code"; any other body is
                    // reported as a failure.
                    if (success && String.valueOf(object).contains("country_code")) {
                        listener.onSuccess(requestType, String.valueOf(object), "");
                    } else {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                }
            });
            try {
                // Both timeouts are removed before posting, so only one timeout from either step
                // is pending at a time.
                handler.removeCallbacks(locationTimeout);
                handler.removeCallbacks(keyTimeout);
                handler.postDelayed(locationTimeout, timeoutMs);
            } catch(Exception e){
            }
        }
    }

    private void requestApiKey(final Context context){
        keyRequested = true;
        keyReady = false;
        locating = true;

        VolleyRequestHelper requestHelper = new VolleyRequestHelper();
        String url = UrlBuilder.buildIpLocationUrl();
        requestHelper.requestWithCallback(url, "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object object) {
                keyReady = true;
                handler.removeCallbacks(locationTimeout);
                handler.removeCallbacks(keyTimeout);

                if(success){
                    String apiKey = String.valueOf(object);
                    DebugLog.loge("apiKey received");
                    // Bodies that are empty or whose text contains "com.android.volley" or
                    // "Exception" are treated as a failed key fetch.
                    if(!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")){
                        // The preference is written only when the key differs from the stored one.
                        if(!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }

                        // The key is now stored, so this call takes the lookup branch instead of
                        // fetching a key again.
                        detectLocation(context);
                    }else{
                        // Resetting lets a later detectLocation try fetching the key again.
                        keyRequested = false;
                        if (listener != null) {
                            locating = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                }else{
                    locating = false;
                    keyRequested = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(locationTimeout);
            handler.removeCallbacks(keyTimeout);
            handler.postDelayed(keyTimeout, timeoutMs);
        } catch(Exception e){
        }
    }

    Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the lookup callback already ran and set locationReady back to true.
            if(!locationReady) {
                DebugLog.loge("Cancel get location from network");
                locating = false;
                // Drops the pending lookup by its tag, then reports the failure.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    Runnable keyTimeout = new Runnable() {
        @Override
        public void run() {
            // Same guard as locationTimeout, applied to the key step; it also resets keyRequested
            // so a later call can retry.
            if(!keyReady) {
                DebugLog.loge("Cancel get API key");
                locating = false;
                keyRequested = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
