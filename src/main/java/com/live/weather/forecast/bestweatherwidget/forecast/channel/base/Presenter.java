/*
 * Holds one attached view; getView returns null before attachView and after detachView, so callers
 * must check.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

public abstract class Presenter<V extends MvpView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}
