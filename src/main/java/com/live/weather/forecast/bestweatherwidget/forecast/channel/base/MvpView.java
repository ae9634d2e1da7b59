/*
 * View contract for presenters, with loading hooks that default to doing nothing.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

public interface MvpView {
    default void showLoading() {}

    default void hideLoading() {}
}
