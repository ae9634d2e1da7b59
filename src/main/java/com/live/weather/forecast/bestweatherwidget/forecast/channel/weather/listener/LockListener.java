package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener;

/**
 * Told when the lock screen is switched on or off; source says where (e.g. "LOCK_HOME",
 * "LOCK_SETTINGS").
 */
public interface LockListener {
    void onLockChanged(boolean lock, String source);
}
