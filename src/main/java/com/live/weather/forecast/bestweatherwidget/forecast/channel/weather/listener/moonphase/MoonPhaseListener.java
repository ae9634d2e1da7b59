/*
 * One callback with an empty default, overridden only by listeners needing it.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.moonphase;

/**
 * Registered with WeatherAdHolder.moonPhaseListeners.
 */
public interface MoonPhaseListener {
    default void onMoonPhaseUpdated() {
    }
}
