/*
 * Keeps an ongoing temperature notification for the first stored place: each intent reads that
 * place's saved weather, shows it at once, and requests fresh data when none is saved or it is
 * older than 15 minutes. refreshWeather runs on the intent worker thread and spins on the
 * waitingForResponse flag, which onSuccess and both error callbacks clear to end the wait. The
 * fields address, addressText and weather carry state from refreshWeather into showNotification
 * and onSuccess, so refreshWeather must run first. The notification is posted under id 1122, the
 * same id that is cancelled when there is no place or the preference is off.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Formatted address shown in the notification's address text view; only refreshWeather sets
     * it, so showNotification relies on a prior refreshWeather in the same run.
     */
    private String addressText;
    private Address address = new Address();
    private WeatherEntity weather;
    /**
     * Written by the request callbacks and read by the spin loop in refreshWeather; volatile makes
     * the callbacks' writes visible to the looping thread.
     */
    private volatile boolean waitingForResponse = false;

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public NotificationService() {
        super(NotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        refreshWeather();
    }

    public void refreshWeather() {
        // Reset so that an empty address list cancels the notification instead of reusing the
        // place from an earlier run.
        address = null;
        List<Address> list = ApplicationModules.getAddressList(this);
        // The current-location entry before its first fix has no place: the first place is then the next one.
        if (!list.isEmpty() && list.get(0).getGeometry() == null) list.remove(0);
        if (list != null && !list.isEmpty()) {
            address = list.get(0);
        }
        // With no stored place the notification is removed and nothing is requested.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
        } else if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressText = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lon = address.getGeometry().getLocation().getLng();
            // Saved weather is looked up by the address id, the same key onSuccess saves under.
            weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            if (weather != null) {
                showNotification();
                // 900000 ms is 15 minutes: data updated 10 minutes ago gives 600000 < 900000, so
                // the saved copy stays and no request is made.
                if (System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // When offline the flag stays false, so the loop below exits at once and the
            // notification keeps the saved data shown above.
            if (UtilsLib.isNetworkConnect(this)) {
                waitingForResponse = true;
                // The result comes back through onSuccess or one of the two error callbacks, each
                // of which clears the flag.
                new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, this).fetchWeather(lat, lon, -1l);
            }
            // Block the worker thread until one of the request callbacks arrives
            while (waitingForResponse)
                ;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // A missing or false preference cancels the notification; this also covers the call from
        // onSuccess, so fresh data is still saved but not shown.
        if (!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        if (weather != null) {
            String temprature = null;
            int imgId = -1;
            Currently currently = weather.getCurrently();
            // Stored as a string; Boolean.parseBoolean yields true only for "true" in any case, so
            // a missing value means Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            // Negative temperatures use the icon levels placed after the positive range
            if (isFahrenheit) {
                // The stored temperature is in Fahrenheit; only the Celsius branch converts it.
                temprature = (int) Math.round(currently.getTemperature()) + "\u00b0F (" + AppUtils.formatSummary(currently.getSummary(), this) + ")";
                imgId = (int) Math.round(currently.getTemperature());
                // For example -5°F rounds to -5 and becomes icon level 145; readings from -130 to
                // -1 map to levels 141 to 270, and zero or above keep their own value.
                if (-130 <= imgId && imgId <= -1) {
                    imgId = 140 - imgId;
                }
            } else {
                temprature = (int) Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "\u00b0C (" + AppUtils.formatSummary(currently.getSummary(), this) + ")";
                imgId = (int) Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()));
                // For example -12°C becomes level 72; readings from -60 to -1 map to levels 61 to
                // 120.
                if (-60 <= imgId && imgId <= -1) {
                    imgId = 60 - imgId;
                }
            }
            String timeSystem;
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and no flags; tapping opens MainActivity in a new task, clearing
            // activities above it.
            PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
            Notification.Builder mBuilder = new Notification.Builder(this);
            if (isFahrenheit) {
                // The level selects which image the drawable shows, so imgId picks the temperature
                // shown in the status bar.
                mBuilder.setSmallIcon(R.drawable.temp_image_f, imgId);
            } else {
                mBuilder.setSmallIcon(R.drawable.temp_image_c, imgId);
            }
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pendIntent);
            mBuilder.setContent(contentView);
            mBuilder.setOngoing(true);
            // The 24-hour time is the default and is replaced only when the 12-hour preference is
            // true.
            timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            if (is12HourFormat()) {
                timeSystem = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            }
            // One resource chosen from the summary and icon fills both the large and the small
            // image view.
            int weatherImageId = AppUtils.getSummaryIconRes(currently.getSummary(), currently.getIcon());
            contentView.setTextViewText(R.id.tv_temperature_second, temprature);
            contentView.setTextViewText(R.id.tv_address_second, addressText);
            contentView.setImageViewResource(R.id.iv_large_weather, weatherImageId);
            contentView.setImageViewResource(R.id.iv_small_weather, weatherImageId);
            contentView.setTextViewText(R.id.tv_time_system, timeSystem);
            Notification notification = mBuilder.build();
            // Added to the ongoing and auto-cancel bits the builder set.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(1122, notification);
        }

    }

    /**
     * Parsed the same way as the Fahrenheit flag: a missing value gives false, meaning 24-hour
     * time.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        // Responses of any other type skip straight to clearing the flag.
        if (type.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // If parsing yields null, showNotification draws nothing and nothing is saved.
            weather = JsonUtil.fromJson(response, WeatherEntity.class);
            showNotification();
            if (weather != null) {
                // The timestamp makes the next run within 15 minutes use this saved copy instead
                // of requesting again.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
        // Cleared last, so refreshWeather returns only after the new weather has been saved.
        waitingForResponse = false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only ends the wait; the notification keeps whatever was last shown.
        waitingForResponse = false;
    }

    @Override
    public void onError(RequestType requestType, int errorType, String error) {
        waitingForResponse = false;
    }

}
