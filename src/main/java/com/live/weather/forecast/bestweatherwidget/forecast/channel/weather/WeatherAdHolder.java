package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather;

import android.support.v4.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.alert.AlertListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.current.CurrentWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.daily.DailyWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.hourly.HourlyWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.moonphase.MoonPhaseListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.units.UnitsListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.registry.ListenerRegistry;

/**
 * What the screens share: the banners, the listener registries and the settings callbacks.
 */
public class WeatherAdHolder {

    /**
     * Loaded by MainActivity. The screens show these same views: AdHelper.attachAdView moves a
     * banner into the container that asks for it.
     */
    public static AdView topBanner, middleBanner, bottomBanner;
    /**
     * RadarActivity's own banner.
     */
    public static AdView adView;

    public static final ListenerRegistry<DailyWeatherListener> dailyWeatherListeners = new ListenerRegistry<>();
    public static final ListenerRegistry<HourlyWeatherListener> hourlyWeatherListeners = new ListenerRegistry<>();
    public static final ListenerRegistry<CurrentWeatherListener> currentWeatherListeners = new ListenerRegistry<>();
    public static final ListenerRegistry<AlertListener> alertListeners = new ListenerRegistry<>();
    public static final ListenerRegistry<MoonPhaseListener> moonPhaseListeners = new ListenerRegistry<>();
    public static final ListenerRegistry<UnitsListener> unitsListeners = new ListenerRegistry<>();

    // The settings callbacks. Each is called after the new value is saved and tells every
    // registered UnitsListener, which redraws from the saved value.

    /** The drawer's °F/°C toggle. */
    public static final TemperatureUnitListener temperatureUnitListener = WeatherAdHolder::onTemperatureUnitChanged;
    /** The drawer's 12/24 h toggle. */
    public static final TimeFormatListener timeFormatListener = WeatherAdHolder::onTimeFormatChanged;
    /**
     * The drawer's hide-background toggle. The background belongs to the page on show, so only a
     * listener that is not a pager page out of sight redraws it.
     */
    public static final BackgroundListener backgroundListener = () -> {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            if (!(listener instanceof Fragment) || ((Fragment) listener).getUserVisibleHint()) {
                listener.updateBackground();
            }
        }
    };
    /** MainActivity's minute tick. */
    public static final TimeTickListener timeTickListener = () -> {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            listener.updateClock();
            listener.updateDate();
        }
    };

    // The unit dialog's Done.
    public static final SettingCallback temperatureCallback = WeatherAdHolder::onTemperatureUnitChanged;
    public static final DateTimeCallback dateTimeCallback = new DateTimeCallback() {
        @Override
        public void onTimeFormatChanged() {
            WeatherAdHolder.onTimeFormatChanged();
        }

        @Override
        public void onSettingChanged() {
            for (UnitsListener listener : unitsListeners.getListeners()) {
                listener.updateDate();
                listener.onUnitChanged();
            }
        }
    };
    public static final SettingCallback windSpeedCallback = () -> {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            listener.updateWindSpeedOnly();
            listener.onUnitChanged();
        }
    };
    public static final SettingCallback pressureCallback = () -> {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            listener.updatePressure();
            listener.onUnitChanged();
        }
    };
    public static final SettingCallback precipitationCallback = () -> {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            listener.updatePrecipitation();
            listener.onUnitChanged();
        }
    };

    /** The row kind WeatherListAdapter draws: 0 hourly rows, 1 daily rows. */
    public static int hourlyListConfig = 0;
    public static int dailyListConfig = 1;

    public static String feedbackEmail = "feedback@example.com";
    /** Goes into the feedback and report mails' subject, before the version code. */
    public static String mailSubjectPrefix = "Best Weather Widget v";
    public static String exitDialogKey = "weather_exit_dialog";
    /** How many list screens have been opened. */
    public static int screenViewCount = 0;
    public static boolean lockScreenRequested = false;

    private static void onTemperatureUnitChanged() {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            listener.onTemperatureUnitChanged();
            listener.updateTemperatures();
        }
    }

    private static void onTimeFormatChanged() {
        for (UnitsListener listener : unitsListeners.getListeners()) {
            listener.onTimeFormatChanged();
            listener.updateTimes();
        }
    }

    public interface TemperatureUnitListener {
        void refreshTemperatureUnit();
    }

    public interface TimeFormatListener {
        void refreshTimeFormat();
    }

    public interface BackgroundListener {
        void refreshBackground();
    }

    public interface TimeTickListener {
        void onTimeTick();
    }

    public interface SettingCallback {
        void onSettingChanged();
    }

    public interface DateTimeCallback extends SettingCallback {
        void onTimeFormatChanged();
    }
}
