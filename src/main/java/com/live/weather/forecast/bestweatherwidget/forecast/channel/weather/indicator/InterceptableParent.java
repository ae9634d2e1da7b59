package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator;

/**
 * The lock screen that holds the pages: a page asks it to leave a gesture to the page, or to close.
 */
public interface InterceptableParent {
    /** The unlock bar is being dragged: the dismiss swipe must not take the gesture. */
    void onTouchIntercept();

    /** A list inside a page is being scrolled: the pager must not take the gesture. */
    void onPagerIntercept();

    /** Unlocked: close the lock screen. */
    void onScreenClose();
}
