/*
 * Marker view type for activities; adds nothing to MvpView's loading hooks.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

public interface ActivityView extends MvpView {
}
