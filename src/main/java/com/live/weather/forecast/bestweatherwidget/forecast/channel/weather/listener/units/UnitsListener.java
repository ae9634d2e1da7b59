package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.units;

/**
 * Registered with WeatherAdHolder.unitsListeners. The settings callbacks on WeatherAdHolder (the
 * drawer's toggles, the unit dialog, the minute tick) call these on every registered listener.
 * Each has an empty default, so a screen overrides only the ones it redraws for.
 */
public interface UnitsListener {
    /** °F/°C changed. */
    default void onTemperatureUnitChanged() {
    }

    /** 12/24 h changed. */
    default void onTimeFormatChanged() {
    }

    /** The date format, wind speed, pressure or precipitation unit changed. */
    default void onUnitChanged() {
    }

    /** Redraws the temperatures (°F/°C changed). */
    default void updateTemperatures() {
    }

    /** Redraws the times (12/24 h changed). */
    default void updateTimes() {
    }

    /** Redraws the clock (every minute). */
    default void updateClock() {
    }

    /** Redraws the date line (date format changed, and every minute). */
    default void updateDate() {
    }

    default void updateWindSpeedOnly() {
    }

    default void updatePressure() {
    }

    default void updatePrecipitation() {
    }

    /** Redraws the background (hide background changed). */
    default void updateBackground() {
    }
}
