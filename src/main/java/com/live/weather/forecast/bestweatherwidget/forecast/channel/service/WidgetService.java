/*
 * Refreshes home-screen widgets for one stored address per work item: onHandleWork looks up the
 * address named in the intent, posts refreshWidget to the handler and blocks on a one-count latch
 * for up to 30 seconds. refreshWidget redraws at once when offline, when updates are not allowed
 * or when there is no address; starts location detection for a current-location entry without
 * coordinates; reuses weather saved less than 30 minutes ago; or requests fresh weather. onSuccess
 * and onError save results, clear the address's loading state, redraw and count the latch down.
 * The address, latch, handler and helper objects are fields shared by these steps.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.LocationFinder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.PermissionHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.LocationNetwork;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

public class WidgetService extends JobIntentService implements WeatherListener {
    private Address address;
    /**
     * Created with the service, so it posts to the looper of the thread that constructed the
     * service, not to the work thread that runs onHandleWork.
     */
    private Handler handler = new Handler();
    private WeatherFetcher weatherRequest;
    private Context context;
    private LocationFinder locationHelper;
    private CountDownLatch refreshDone;

    /**
     * Work for this class is always enqueued under job id 114, as JobIntentService expects one id
     * per service class.
     */
    public static void start(Context context, Intent intent) {
        enqueueWork(context, WidgetService.class,
                114, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An intent without extras, or without the refresh key or an address id, does nothing and
        // creates no latch.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH")) {
                    String addressId = extras.getString("ADDRESS_ID");
                    if (addressId != null) {
                        // Stored in the field because onSuccess and updateWidgets use it to key
                        // saved weather and loading state; the wait below keeps it to this one
                        // refresh until its result is in (or 30 s have passed).
                        address = ApplicationModules.getAddressByName(this, addressId);
                        // A fresh latch for each work item; updateWidgets, onSuccess, onError and
                        // the zero-coordinate branch count it down.
                        refreshDone = new CountDownLatch(1);
                        handler.post(() -> refreshWidget(address));
                        // Returns when the latch reaches zero or after 30 seconds; the boolean
                        // result is ignored, so a timeout ends the work item the same way.
                        refreshDone.await(30, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including an interrupted wait, is only logged and the work item
                // ends.
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the service itself as the context used by every helper call.
        context = this;
        locationHelper = new LocationFinder(this);
        weatherRequest = new WeatherFetcher(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }

    /**
     * The countDown sits outside the try, so the latch is released even when clearing the state or
     * redrawing throws.
     */
    private void updateWidgets() {
        try {
            WidgetStateHelper.clearLoadingState(ApplicationModules.getAddressId(address));
            AppUtils.refreshWidgets(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshDone.countDown();
    }

    public void refreshWidget(Address address) {
        // Offline, the widgets are redrawn from whatever is already saved.
        if (!UtilsLib.isNetworkConnect(context)) {
            updateWidgets();
            return;
        }
        if (address != null) {
            DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
            if (!AppUtils.canUpdateWidget(context)) {
                updateWidgets();
            } else if (address.isCurrentAddress && address.getGeometry() == null) {
                locationHelper.detectLocation(context);
                if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                    context.startService(new Intent(context, LocationService.class));
                }
            } else {
                double lat = address.getGeometry().getLocation().getLat();
                double lon = address.getGeometry().getLocation().getLng();
                WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
                // A latitude or longitude of exactly 0 counts as unset: nothing is requested, and
                // the refresh ends with the loading state cleared but no redraw, which would only
                // ask for this refresh again; the next redraw drops the spinner.
                if (lat != 0 && lon != 0) {
                    // 1800000 ms is 30 minutes: data saved 20 minutes ago gives 1200000 < 1800000,
                    // so the widgets redraw after 3 s with no request.
                    if (weatherData != null && System.currentTimeMillis() - weatherData.getUpdatedTime() < 1800000L) {
                        handler.postDelayed(() -> updateWidgets(), 3000L); // wait 3s update screen
                    } else {
                        // The tag is the coordinates joined by a comma, for example "10.5,106.7".
                        weatherRequest.setTag(lat + "," + lon);
                        // The answer reaches onSuccess or onError, which end the wait in
                        // onHandleWork.
                        weatherRequest.fetchWeatherCached(lat, lon, 0L);
                    }
                } else {
                    WidgetStateHelper.clearLoadingState(ApplicationModules.getAddressId(address));
                    refreshDone.countDown();
                }
            }
        } else {
            updateWidgets();
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String content, String tag) {
        // Saves under the id of the address field set in onHandleWork, not of any address passed
        // to refreshWidget.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weather = JsonUtil.fromJson(content, WeatherEntity.class);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
                WidgetStateHelper.clearLoadingState(ApplicationModules.getAddressId(address));
                // The redraw runs 1 s later on the handler while the latch is counted right away,
                // so the work item can finish before the widgets redraw.
                handler.postDelayed(() -> AppUtils.refreshWidgets(context), 1000);
                // Removes the pending mark that onError adds for an address with no saved data.
                WidgetStateHelper.pendingAddressIds.remove(ApplicationModules.getAddressId(address));
            }
            // Counted even when the response does not parse, so the wait ends in either case.
            refreshDone.countDown();
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // A malformed response gives null here; the getCity call below then throws inside the
            // try and the address gets the fallback label.
            LocationNetwork locationNetWork = parseLocationNetwork(content);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                address.setFormatted_address(locationNetWork.getCity() + "," + locationNetWork.getCountry());
                address.setGeometry(new Geometry(new Location(locationNetWork.getLatitude(), locationNetWork.getLongitude())));
                // The detected address is saved under KEY_OBJECT_ADDRESS only when every step
                // above succeeds.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this);
            } catch (Exception e) {
                address.setFormatted_address(context.getString(R.string.txt_advertisement));
            }
            AppUtils.refreshWidgets(context);
            // Refreshes the detected address directly; the address field stays the one from
            // onHandleWork, and later callbacks use that field.
            refreshWidget(address);
        }
    }

    /**
     * Parses the text into a JsonObject first, then maps that onto LocationNetwork; any parse
     * failure is printed and null is returned.
     */
    private LocationNetwork parseLocationNetwork(String content) {
        LocationNetwork locationNetWork = null;
        try {
            Gson gson = new Gson();
            JsonObject element = gson.fromJson(content, JsonObject.class);
            locationNetWork = gson.fromJson(element, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationNetWork;
    }

    @Override
    public void onError(RequestType requestType, int errorType, String error) {
        // Only weather errors redraw the widgets; errors of other request types just release the
        // latch.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Looked up by the address id; an address with no cached data is marked pending so a
            // later success removes it.
            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weatherData == null) {
                WidgetStateHelper.pendingAddressIds.add(ApplicationModules.getAddressId(address));
            }
            updateWidgets();
        }
        // For weather errors updateWidgets has already counted down once; a second countDown on a
        // latch at zero has no effect.
        refreshDone.countDown();
    }
}
