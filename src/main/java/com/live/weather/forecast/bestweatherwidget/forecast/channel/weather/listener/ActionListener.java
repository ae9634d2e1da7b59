package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener;

import android.view.View;

/**
 * The page callbacks a host may forward to what it shows. Each has an empty default.
 */
public interface ActionListener {
    default void onStart() {
    }

    default void onStop() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    /** Keeps the parent from taking over the gesture that started on view. */
    default void disallowParentIntercept(View view, int position) {
    }

    /** Redraws the clock. */
    default void updateTime() {
    }
}
