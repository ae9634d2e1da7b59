/*
 * Background service that loads weather for the first saved address, stores it, refreshes widgets
 * and shows a weather-news dialog, with a banner ad when ads are enabled. onCreate picks the
 * address and replays fresh cached weather straight into onSuccess; otherwise it asks
 * WeatherFetcher, which reports back through onSuccess or onError. onSuccess parses, stamps and
 * saves the weather, starts a widget refresh on a new thread and opens the dialog. The ad loads
 * alongside and is handed to the dialog whichever of the two is ready first. A failed fetch, a
 * failure in onCreate or in parsing, and dismissal of the dialog each end the service with
 * stopSelf.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherListener {

    /**
     * Set to the service itself in onCreate. onSuccess does nothing while it is null.
     */
    private Context context;
    /**
     * Assigned only when no fresh cached weather exists and a network fetch is started.
     */
    private WeatherFetcher weatherRequest;
    /**
     * The cached entry read in onCreate. onSuccess parses into its own local variable and does not
     * change this field.
     */
    private WeatherEntity weather;
    /**
     * First usable saved address. Its id keys both the cache read and the save in onSuccess, and
     * its formatted address is copied onto the weather.
     */
    private Address address;

    /**
     * Banner made by loadAd. It stays null when ads are off or there is no network, and is then
     * passed to the dialog as null.
     */
    private AdView adView;

    /**
     * Current dialog, or null after dismissal. The ad callbacks check it, so the banner reaches
     * the dialog whether the ad or the dialog comes first.
     */
    private WeatherNewsDialog newsDialog;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        List<Address> myAddress = ApplicationModules.getAddressList(context);
        // The current-location entry before its first fix has no place: the first place is then the next one.
        if (!myAddress.isEmpty() && myAddress.get(0).getGeometry() == null) myAddress.remove(0);
        if (myAddress != null && !myAddress.isEmpty()) {
            try {
                address = myAddress.get(0);
                // Reads the weather cached under this address's id, or null if none is stored.
                weather = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));

                // cached weather is reused for 15 minutes
                long maxCacheAge = 900000L;

                // Fresh-cache example: updated at t and now t+600000 ms gives 600000 <= 900000, so
                // the cache is replayed as JSON. At t+900001 a new fetch starts instead.
                if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime()) <=  maxCacheAge) {
                    String json = new Gson().toJson(weather);
                    onSuccess(RequestType.WEATHER_REQUEST, json, "");

                } else {
                    weatherRequest = new WeatherFetcher(RequestType.WEATHER_REQUEST, this);
                    // Needs a non-null geometry and location. A failure here is caught below.
                    weatherRequest.fetchWeather(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
                }

            } catch (Exception e) {
                // Any failure while choosing or loading ends the service before an ad is
                // requested.
                e.printStackTrace();
                stopSelf();
                return;
            }
            // Ad loading starts on both the cache and network paths. On the cache path the dialog
            // is normally already open by this point.
            loadAd();
        } else {
            stopSelf();
        }
    }

    /**
     * Opens a new dialog only when none is showing, so a second success does not stack dialogs.
     * The service is the dismiss listener, and the current adView, possibly null or still loading,
     * is passed at once.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        if (newsDialog == null || !newsDialog.isShowing()) {
            newsDialog = new WeatherNewsDialog();
            newsDialog.show(context, this);
            newsDialog.showAd(adView);
        }
    }

    private void loadAd() {
        // The banner is built only when the ads flag is on and a network is connected. Otherwise
        // the dialog shows without one.
        if (FeatureFlags.SHOW_ADS) {
            if (UtilsLib.isNetworkConnect(context)) {
                adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // If the dialog already exists it gets the banner here. If not,
                        // showWeatherNews passes it when the dialog opens.
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            if (newsDialog != null) {
                                newsDialog.showAd(adView);
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (newsDialog != null) {
                            // On failure the dialog's background height is set to 0.
                            newsDialog.updateBackgroundHeight(0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            newsDialog.unbindViews();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public void onSuccess(RequestType requestType, String json, String taskName) {

        if (context == null) {
            return;
        }

        // check valid response
        if (!requestType.equals(RequestType.WEATHER_REQUEST) || json == null || json.isEmpty()) {
            // Other request types and empty bodies are ignored without stopping the service.
            return;
        }

        try {

            // Convert string response to Object
            WeatherEntity weather = JsonUtil.fromJson(json, WeatherEntity.class);

            // Save weather in Database
            if (weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // A network reply is stamped now; a replay of cached data keeps its time, so the
                // 15-minute window runs from the last fetch.
                if (weather.getUpdatedTime() == 0) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                }
                if (address != null) {
                    // The save uses the same address id that onCreate reads, so the next run
                    // within the cache window finds it.
                    ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
                }
                // The widget refresh runs on a separate thread that is not awaited, so the dialog
                // opens without waiting for it.
                new Thread(() -> AppUtils.refreshWidgets(context)).start();
            }

            // Reached even when parsing yields null, so the dialog can open without any saved
            // update.
            showWeatherNews();

        } catch (Exception e) {
            // A failure in parsing, saving or showing ends the service.
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onError(RequestType requestType, int status, String error) {
        stopSelf();
    }
}
