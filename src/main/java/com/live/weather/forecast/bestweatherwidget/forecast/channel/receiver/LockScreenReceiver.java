/*
 * Decides on each broadcast whether the LockScreen service should run. If the lock-screen setting
 * is off, it stops everything and returns. Otherwise it starts ServiceLockScreen after boot and,
 * with the phone-state permission, updates its call flags; it then always stops LockScreen.
 * LockScreen is started again only on SCREEN_ON or BOOT_COMPLETED, with a network connection, no
 * call ringing or off-hook, KEY_LOCK_SCREEN true and at least one saved address. Every other path
 * calls AppUtils.stopLockScreen.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.LockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.ServiceLockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.PermissionHelper;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Instance fields, so values carry over only between broadcasts delivered to the same receiver
     * object; without the phone-state permission they are not updated.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!PreferenceHelper.isLockScreenEnable(context)) {
            AppUtils.stopLockScreen(context);
            return;
        }

        String action = intent.getAction();
        // After a restart nothing else brings back the service that hears SCREEN_ON.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) context.startService(new Intent(context, ServiceLockScreen.class));
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager manager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (manager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Answering clears the ringing flag, so during a call only isOffHook holds the
                    // lock screen back.
                    isOffHook = true;
                    isRinging = false;
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }
        }

        Intent lockScreenIntent = new Intent(context, LockScreen.class);
        // Stopped first so that the start below creates a fresh LockScreen, and so that any path
        // that does not start it leaves none running.
        context.stopService(lockScreenIntent);

        // The lock screen is only shown when no call is in progress
        if (UtilsLib.isNetworkConnect(context)
                && (action.equals(Intent.ACTION_SCREEN_ON) || action
                .equals(Intent.ACTION_BOOT_COMPLETED))) {

            if (!isOffHook && !isRinging) {
                boolean isLockScreen =
                        PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (isLockScreen) {
                    try {
                        // An empty address list leaves the service stopped; an exception from the
                        // lookup is logged and also leaves it stopped.
                        if (!ApplicationModules.getAddressList(context).isEmpty()) {
                            context.startService(lockScreenIntent);
                        }
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                } else {
                    AppUtils.stopLockScreen(context);
                }
            } else {
                AppUtils.stopLockScreen(context);
            }
        } else {
            AppUtils.stopLockScreen(context);
        }
    }

}
