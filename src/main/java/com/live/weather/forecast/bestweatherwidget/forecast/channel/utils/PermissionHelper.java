/*
 * Checks and requests runtime permissions through a lazily created shared instance. The checks
 * compare ContextCompat.checkSelfPermission results with PERMISSION_GRANTED, and the request needs
 * an Activity.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    private static PermissionHelper instance;

    /**
     * Created on the first call and reused afterwards; the instance holds no state.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context) {
        // True only when READ_PHONE_STATE is granted.
        return !(ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);

    }

    public void requestPhoneStatePermission(Context context) {
        // A non-Activity context does nothing. The answer reaches the activity's
        // onRequestPermissionsResult with request code 1010.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // GRANTED is 0 and DENIED is -1, so the sum is 0 only when both are granted; one denial
        // gives -1 and two give -2, both false.
        permission += ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return !(permission != PackageManager.PERMISSION_GRANTED);

    }
}
