/*
 * Tracks the device's position and turns it into the saved current address for the rest of the
 * app. Each start reconnects a Play services location client, and on connection it asks the fused
 * provider for a single high-accuracy fix. The fix is stored in `location` and handed to
 * FetchAddressIntentService, which answers through LocationResultReceiver. If that lookup fails or
 * returns empty text, the coordinates go to a geocode URL over Volley, and onSuccess parses the
 * JSON instead. Either path saves an Address under "KEY_OBJECT_ADDRESS", sends the
 * location-service broadcast, marks mismatched weather as out of date and refreshes widgets, while
 * a receiver on provider changes re-runs the flow.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.UrlBuilder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.VolleyRequestHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.FamousCityStore;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.CurrentLocation.AddressLocation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.CurrentLocation.Components;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.CurrentLocation.CurrentLocation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.GeoPlace;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import com.utility.UtilsLib;

public class LocationService extends Service implements
        Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        WeatherListener {

    /**
     * Last fix from the fused provider. It is null until the first onLocationChanged, and the
     * receiver and onSuccess read it to build the saved geometry.
     */
    protected Location location;
    /**
     * Set by fetchAddress and cleared in onReceiveResult. onConnected checks it to restart a
     * lookup that was still pending when the client reconnected.
     */
    protected boolean fetchingAddress = false;
    private Context context;
    private GoogleApiClient apiClient;
    private LocationResultReceiver resultReceiver;

    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // GPS turning on reconnects the client for a fresh fix. Any other provider change
            // re-resolves the last fix, if one exists.
            if (isGpsEnabled()) {
                reconnectLocationClient();
            } else {
                refreshAddressIfKnown();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The service itself is used as context, and it must be set before connectLocationClient,
        // which passes it to the availability check and the client builder.
        this.context = this;
        // A Handler made without a Looper uses the thread running onCreate, so address results are
        // delivered on that thread.
        resultReceiver = new LocationResultReceiver(new Handler());

        // Create an instance of GoogleAPIClient.
        connectLocationClient();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(providerReceiver, new IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /** Create an instance of GoogleAPIClient. */
    protected synchronized void connectLocationClient() {
        // Only builds the client; connecting is left to reconnectLocationClient. When Play
        // services reports anything but SUCCESS, apiClient keeps its old value (null on the first
        // call), so no fix is ever requested. An exception instead sends the location-service
        // broadcast with no extras.
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Drops a live connection and connects again, building the client first if none exists. Each
     * successful connect ends in onConnected, which requests a new single fix.
     */
    private void reconnectLocationClient(){
        disconnectLocationClient();
        if(apiClient == null) {
            connectLocationClient();
        }
        // apiClient is still null here when Play services was unavailable, and then nothing
        // happens.
        if(apiClient != null)
            apiClient.connect();
    }

    private void disconnectLocationClient() {
        if (apiClient != null && apiClient.isConnected())
            apiClient.disconnect();
    }


    /**
     * Every start command reconnects, so starting the service again is how callers get a new fix.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        reconnectLocationClient();

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectLocationClient();

        super.onDestroy();
    }


    @Override
    public void onConnected(Bundle bundle) {
        if(context != null) {
            try {
                //Check location permission
                if (hasLocationPermission(context)) {
                    // With setNumUpdates(1) the request ends after the first fix. The interval
                    // values are in milliseconds: 180 s desired and 30 s fastest.
                    final LocationRequest request = LocationRequest.create();
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setInterval(180000L);
                    request.setFastestInterval(30000L);
                    request.setNumUpdates(1);
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }

                // A lookup that was pending when the connection dropped is started again with the
                // stored location, which may still be null before the first fix.
                if (fetchingAddress)
                    fetchAddress();
            } catch (Exception e){

            }

        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(final Context context){
        // Both permissions must be granted. Holding only coarse returns false, and onConnected
        // then requests no updates.
        final int accessFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final int accessCoarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(accessFineLocation == PackageManager.PERMISSION_GRANTED &&
                accessCoarseLocation == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }


    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is simply reconnected, and onConnected then requests another fix.
        apiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectLocationClient();

        // This broadcast carries no DETECT_LOCATION extra, unlike the one from
        // broadcastLocationFailure.
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }


    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the previous location is kept.
        if (location != null) {
            this.location = location;
            fetchAddress();
        }
    }

    /**
     * Used when a provider change leaves GPS off. It re-runs the lookup only if an earlier fix
     * exists.
     */
    private void refreshAddressIfKnown() {
        if (location != null)
            fetchAddress();
    }

    public boolean isGpsEnabled() {
        // Any failure getting LocationManager or reading the provider reports GPS as off.
        boolean gps_enabled = false;
        try {
            LocationManager service = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);
            gps_enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        return gps_enabled;
    }

    /**
     * Fallback reverse geocoding over HTTP. Replies come to onSuccess or onError with
     * RequestType.ADDRESS_DETAILS, or to onErrorResponse. With no network, nothing is sent and no
     * failure is broadcast.
     */
    private void requestAddressFromCoords(double lat, double lng) {
        try {
            if (UtilsLib.isNetworkConnect(this)) {
                new VolleyRequestHelper().requestWithListener(UrlBuilder.buildGeocodeUrl(lat, lng), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationFailure();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Other request types are ignored. A null or empty body also ends here without any
        // broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                CurrentLocation currentLocation = parseAddressResponse(response);
                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    try {
                        // Both address strings come from the first geocode result only.
                        String fullAddress = currentLocation.getResults().get(0).getFormatted_address();
                        String shortAddress = formatAddressComponents(currentLocation.getResults().get(0));
                        // The full-address setting picks which string is saved and shown; the
                        // short form still goes into GeoPlace.short_address_name.
                        String displayAddress = AppUtils.isFullAddressEnabled(context)
                                ?fullAddress:shortAddress;
                        Address address = new Address();
                        // The saved geometry comes from the device fix in `location`, not from the
                        // geocode response.
                        Geometry geometry = new Geometry(new com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location(location.getLatitude(), location.getLongitude()));
                        address.setFormatted_address(displayAddress);
                        address.setGeometry(geometry);
                        address.isCurrentAddress = true;
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        // The address is saved first, and saveAddressAndNotify then compares the
                        // current address with the cached weather's address.
                        saveAddressAndNotify();

                        sendBroadcast(new Intent("com.droidteam.weather.location.service"));

                        //Update selected place
                        DecimalFormat df = new DecimalFormat("#.####");
                        // "#.####" keeps at most four decimals. For example, 48.856613 becomes
                        // "48.8566", and 2.35 stays "2.35".
                        GeoPlace geoPlace = new GeoPlace();
                        geoPlace.latitude = df.format(location.getLatitude());
                        geoPlace.longitude= df.format(location.getLongitude());
                        geoPlace.full_address_name = displayAddress;
                        geoPlace.short_address_name = shortAddress;
                        FamousCityStore.saveGeoPlace(this, geoPlace);

                    }catch (Exception e){
                        // Any exception while building or saving the address reports a failure.
                        broadcastLocationFailure();
                    }
                } else {
                    broadcastLocationFailure();
                }
            }
        }
    }

    /**
     * Joins the state and country names of the address into a short address.
     */
    private String formatAddressComponents(AddressLocation addressLocation) {
        // A null address gives "". An address with neither a state nor a country also gives "".
        // Only an exception while reading the components falls back to the full formatted address.
        if(addressLocation == null)
            return "";
        try {
            StringBuilder result = new StringBuilder();
            ArrayList<Components> arrSub = addressLocation.address_components;
            for (int j = 0; j < arrSub.size(); j++) {
                // Appends the state name on its own and the country with a ", " prefix. Example:
                // "Ile-de-France" and "France" give "Ile-de-France, France"; with no state the
                // result is "France".
                if (arrSub.get(j).types.contains("administrative_area_level_1"))
                    result.append(arrSub.get(j).long_name);

                if (arrSub.get(j).types.contains("country")) {
                    result.append(result.length() > 0 ? ", " : "").append(arrSub.get(j).long_name);
                }
            }
            // The StringBuilder holds only the names and the ", " joiner.
            return result.toString().trim();
        }catch (Exception e){
            DebugLog.loge(e);
        }

        return addressLocation.getFormatted_address();
    }

    @Override
    public void onError(RequestType requestType, int status, String error) {
        // Errors for other request types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationFailure();
        }
    }

    private void broadcastLocationFailure(){
        Intent broadcastIntent = new Intent("com.droidteam.weather.location.service");
        // DETECT_LOCATION=false lets receivers tell a failed lookup from the plain broadcast sent
        // on success.
        broadcastIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Malformed JSON or any parse error returns null, which onSuccess treats as a failure.
     */
    private CurrentLocation parseAddressResponse(String responseStr){
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(responseStr, JsonObject.class);
            Type type = new TypeToken<CurrentLocation>(){}.getType();
            return gson.fromJson(json, type);
        }catch (Exception e){}

        return null;
    }

    public void fetchAddress() {
        // The flag is set before the lookup starts, so a reconnect in between issues it again.
        // Only onReceiveResult clears it.
        fetchingAddress = true;

        startAddressService();
    }

    protected void startAddressService() {
        try{
            // The intent carries the receiver and the current location; the reply arrives in
            // LocationResultReceiver.onReceiveResult.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.live.weather.forecast.bestweatherwidget.RECEIVER", resultReceiver);
            intent.putExtra("com.live.weather.forecast.bestweatherwidget.LOCATION_DATA_EXTRA", location);
            context.startService(intent);
        }catch (Exception e){}
    }

    public void saveAddressAndNotify(){
        // Weather kept for another current place is marked out of date, so the page fetches anew.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS");
        if (weather != null && !ApplicationModules.getCurrentAddress(context).getFormatted_address().equals(weather.getAddressFormatted())) {
            weather.setUpdatedTime(0);
            ApplicationModules.getInstants().saveWeatherData(context, "CURRENT_ADDRESS", weather);
        }
        // Widgets are refreshed on every call, whether or not the address changed.
        AppUtils.refreshWidgets(context);

        // The repeating alarm is set only when the ongoing-notification preference is on.
        boolean isEnableNotification = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if(isEnableNotification)
            scheduleNotificationAlarm();
    }

    private void scheduleNotificationAlarm(){
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent for
        // NotificationService, so repeated calls keep one schedule instead of stacking alarms.
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The alarm first fires at the current time and then every 30 minutes, waking the device.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                DateUtils.MINUTE_IN_MILLIS * 30,
                mAlarmSender);

        // The notification service is also started once directly, in addition to the alarm.
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Receives the address reply from FetchAddressIntentService and either saves it or falls back
     * to the HTTP geocoder.
     */
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The flag is cleared first, so even a failed reply ends the pending state, and a
            // later reconnect will not retry it.
            fetchingAddress = false;

            String addressOutput = resultData.getString("com.live.weather.forecast.bestweatherwidget.RESULT_DATA_KEY");

            // With no stored fix, the reply is dropped.
            if (location != null) {
                switch (resultCode) {
                    // Code 0 is taken as success, but empty text still falls back to the HTTP
                    // geocoder. Any other code is logged and also falls back.
                    case 0:
                        if (addressOutput == null || addressOutput.isEmpty()) {
                            requestAddressFromCoords(location.getLatitude(), location.getLongitude());
                        } else {
                            Address address = new Address();
                            address.setFormatted_address(addressOutput);
                            address.isCurrentAddress = true;
                            address.setGeometry(new Geometry(new com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location(location.getLatitude(), location.getLongitude())));
                            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                            // Tell listeners that the current address has changed
                            sendBroadcast(new Intent("com.droidteam.weather.location.service"));

                            // This path does not save a GeoPlace, unlike onSuccess.
                            saveAddressAndNotify();
                        }
                        break;

                    default:
                        DebugLog.loge("ERROR: " + addressOutput);
                        requestAddressFromCoords(location.getLatitude(), location.getLongitude());
                        break;
                }
            }
        }
    }
}
