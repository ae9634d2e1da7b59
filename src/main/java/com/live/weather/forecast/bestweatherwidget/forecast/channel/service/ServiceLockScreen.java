package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver.LockScreenReceiver;

/**
 * Runs while the lock screen is turned on. SCREEN_ON reaches only a receiver registered at run
 * time, so this service holds LockScreenReceiver, which starts LockScreen at each screen on.
 */
public class ServiceLockScreen extends Service {
    private final LockScreenReceiver receiver = new LockScreenReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
