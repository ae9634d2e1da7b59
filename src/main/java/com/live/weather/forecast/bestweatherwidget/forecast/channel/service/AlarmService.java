/*
 * Shows a weather notification once a day at a configured hour. Each intent carries HOUR_OF_DAY.
 * If the current hour matches and the minute is 0 to 5, a day-and-hour flag blocks repeats and
 * fetchWeather runs. fetchWeather picks an address, shows a notification from cached weather, and
 * requests fresh data only when the cache is missing or at least 15 minutes old. onSuccess parses
 * the reply, shows the notification again and stores the data for the address. The fields address,
 * addressName and weather are shared by fetchWeather, showWeatherNotification and the callback.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Set afresh on every fetchWeather call; onSuccess uses it to store the result, so it must
     * still refer to the requested place when the reply arrives.
     */
    private Address address = new Address();
    private WeatherEntity weather;
    private String addressName;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || intent.getExtras() == null) {
            return;
        }

        // Intents that do not carry the hour are ignored.
        if (!intent.getExtras().containsKey("HOUR_OF_DAY")) {
            return;
        }

        int hourOfDay = intent.getExtras().getInt("HOUR_OF_DAY");
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
        DebugLog.loge("hour: " + hourOfDay);
        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);

        // Notify at most once per day and hour, within the first minutes of the configured hour
        String dayAndHour = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hourOfDay;
        // For HOUR_OF_DAY 7, a run at 07:03 passes and runs at 07:06 or 08:00 do not. The flag is
        // the date followed by " 7", so a second run at 07:04 on the same day finds it equal and
        // skips.
        if (hourOfDay == currentHour && currentMinutes <= 5) {
            if (!SharedPreference.getString(this,
                    "com.live.weather.forecast.bestweatherwidget.DAILY_NOTIFICATION_FLAG", "").equals(dayAndHour)) {
                // The flag is written before fetching, so a fetch that fails still counts as that
                // day's notification for this hour.
                SharedPreference.setString(this,
                        "com.live.weather.forecast.bestweatherwidget.DAILY_NOTIFICATION_FLAG", dayAndHour);
                fetchWeather();
            }
        }
    }

    private void showWeatherNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // If neither the cache nor the network supplied weather, nothing is shown.
        if (weather != null) {
            Currently currently = weather.getCurrently();
            String description = Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C ("
                    + AppUtils.formatSummary(currently.getSummary(), this) + ")";

            // The setting is stored as a string and parsed, so any value other than "true"
            // (ignoring case), including null, keeps the Celsius text built above.
            if (Boolean.parseBoolean(
                    PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                description = Math.round(currently.getTemperature()) + "°F ("
                        + AppUtils.formatSummary(currently.getSummary(), this) + ")";
            }

            int iconResourceId = AppUtils.getWeatherIconRes(currently.getIcon());


            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
            // tap opens MainActivity with the flags set above.
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressName)
                    .setContentText(description)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconResourceId)
                    .build();
            // Plain assignment replaces any flags the builder set, rather than adding to them.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1100 makes each notification replace the previous one, and lets
            // fetchWeather cancel it.
            notificationManager.notify(1100, notification);
        }
    }

    private void fetchWeather() {
        boolean isCurrentLocation =
                PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        address = null;
        Type type = new TypeToken<Address>() {
        }.getType();
        // Current-location mode reads the stored address object; otherwise the first saved address
        // is used, if there is one.
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR
                    ("KEY_OBJECT_ADDRESS", type, this);
        } else {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                address = Preference.getAddressList(this).get(0);
            }
        }

        if (address == null) {
            // With no address, any notification from an earlier run is removed.
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address == null || address.getGeometry() == null ||
                address.getGeometry().getLocation() == null) {
            return;
        }

        addressName = address.getFormatted_address();
        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();

        weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));

        // Cached weather is shown at once, even if it is stale, before deciding whether to refresh
        // it.
        showWeatherNotification();

        // Check update time
        if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime()
                < 900000L) {
            // Reaching here means the cache is under 900000 ms (15 minutes) old: data saved 10
            // minutes ago is reused, while data 20 minutes old falls through to a network request.
            DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather
                    .getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            return;
        }

        if (!UtilsLib.isNetworkConnect(this)) {
            return;
        }

        WeatherFetcher weatherFetcher = new WeatherFetcher(RequestType.NOTIFI_WEATHER, this);
        // The reply comes back through onSuccess or onError, tagged RequestType.NOTIFI_WEATHER.
        weatherFetcher.fetchWeather(latitude, longitude, 0L);
    }

    @Override
    public void onSuccess(RequestType requestType, String responseString, String forecastKey) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // A null parse result still reaches showWeatherNotification, which then shows nothing.
            weather = JsonUtil.fromJson(responseString, WeatherEntity.class);

            showWeatherNotification();

            if (weather != null) {
                // This timestamp is what the 15-minute check in fetchWeather reads on later runs.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }

    /**
     * Failures are ignored; a notification already shown from the cache stays in place.
     */
    @Override
    public void onError(RequestType requestType, int errorType, String errorContent) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }
}
