/*
 * Serves as the process-wide application object. onCreate records the running instance for static
 * access, kills the process when resources are missing, and otherwise sets up the screen-state and
 * clock receivers. Callers reach the object through getInstance and send network work through
 * addToRequestQueue, which creates a single Volley queue on first use and shares it afterwards. A
 * static active flag is set and cleared through two static methods.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.WeatherNewsSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.utility.DebugLog;

public class BaseApplication extends MultiDexApplication {

    /**
     * Log or request TAG
     */
    public static final String TAG = BaseApplication.class.getSimpleName();

    /**
     * Global request queue for Volley
     */
    private RequestQueue mRequestQueue;

    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static BaseApplication sInstance;


    /**
     * Static flag changed only by setActive and setInactive; it stays false until setActive is
     * first called.
     */
    private static boolean sActive;


    public static boolean isActive() {
        return sActive;
    }

    public static void setActive() {
        sActive = true;
    }

    public static void setInactive() {
        sActive = false;
    }

    public static synchronized BaseApplication getInstance() {
        if (sInstance == null)
            sInstance = new BaseApplication();
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context so the long-lived queue does not hold on to any
            // activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Tagging lets callers later cancel a group of requests with the queue's cancelAll(tag).
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        //set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Returning here skips the receiver setup when the process is being killed.
        if (killIfReplacing()) {
            return;
        }

        WeatherNewsSettings.unregisterScreenStateReceiver(this);
        WeatherNewsSettings.registerScreenStateReceiver(this);
        WidgetStateHelper.unregisterClockReceiver(this);
        WidgetStateHelper.registerClockReceiver(this);
    }

    private boolean killIfReplacing() {
        // Without resources the app is being replaced, so the process is killed.
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This only requests a collection; the runtime is free to ignore it.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
