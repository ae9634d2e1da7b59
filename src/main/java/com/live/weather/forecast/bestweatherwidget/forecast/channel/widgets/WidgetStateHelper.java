/*
 * Holds state that the widget providers share. Loading flags, id lists and the clock receiver live
 * in static fields, so they exist only in this process's memory and start empty whenever the
 * process starts. Each widget's chosen address is persisted instead, in one SharedPreferences
 * string holding a JSON object keyed by widget id. That string is read and rewritten whole on
 * every save. WidgetAddressNavigator writes it through saveWidgetAddress, and the provider reads
 * the position back before each draw.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateHelper {
    /**
     * Maps a widget id to the location id being loaded for it; an empty string marks a finished
     * load.
     */
    private static Map<Integer, String> loadingStates = new HashMap<>();
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    public static List<String> hourlyNextWidgetIds = new ArrayList<>();
    public static List<String> dailyNextWidgetIds = new ArrayList<>();
    /**
     * The provider checks these location ids before starting a refresh for a widget that has no
     * cached weather.
     */
    public static List<String> pendingAddressIds = new ArrayList<>();
    private static ClockReceiver clockReceiver;

    /**
     * True only when the widget has an entry and that entry is non-empty; a widget never passed to
     * setLoadingState counts as not loading.
     */
    public static boolean isLoading(int widgetId) {
        return loadingStates.containsKey(widgetId) && !loadingStates.get(widgetId).isEmpty();
    }

    public static void clearLoadingState(String locationId) {
        // Every widget loading this location is cleared, as one load serves them all.
        for (int widgetId : loadingStates.keySet()) {
            // put on an existing key is not a structural change, so updating values while
            // iterating keySet does not throw ConcurrentModificationException.
            if (loadingStates.get(widgetId).equals(locationId)) {
                loadingStates.put(widgetId, "");
            }
        }
    }

    public static void setLoadingState(int widgetId, String locationId) {
        loadingStates.put(widgetId, locationId);
    }

    /**
     * Stores a shape such as {"7":{"address_id":"abc","address_position":2}}, replacing only this
     * widget's entry and keeping the others. Any exception is swallowed, and the stored string is
     * then left as it was.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String locationId, int addressPosition) {
        try {
            String jsonString = SharedPreference.getString(context, "com.live.weather.forecast.bestweatherwidget.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject dataJson = new JSONObject();
            dataJson.put("address_id", locationId);
            dataJson.put("address_position", addressPosition);
            jsonObject.put(String.valueOf(widgetId), dataJson);
            SharedPreference.setString(context, "com.live.weather.forecast.bestweatherwidget.WIDGET_APP_IDS", jsonObject.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Returns "" when the preference is empty, the widget has no entry or the JSON fails to parse.
     */
    public static String getWidgetAddressId(Context context, int widgetId) {
        String locationId = "";
        try {
            String jsonString = SharedPreference.getString(context, "com.live.weather.forecast.bestweatherwidget.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject jsonObject = new JSONObject(jsonString);
            locationId = jsonObject.getJSONObject(String.valueOf(widgetId)).getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return locationId;
    }

    /**
     * -1 means no saved position. resolveAddress clamps it to 0, and showNextAddress moves it to
     * 0.
     */
    public static int getWidgetAddressPosition(Context context, int widgetId) {
        int addressPosition = -1;
        try {
            String jsonString = SharedPreference.getString(context, "com.live.weather.forecast.bestweatherwidget.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject jsonObject = new JSONObject(jsonString);
            addressPosition = jsonObject.getJSONObject(String.valueOf(widgetId)).getInt("address_position");
        } catch (Exception e) {
        }
        return addressPosition;
    }

    public static void setLargeResolution(Context context, boolean value) {
        SharedPreference.setBoolean(context, "com.live.weather.forecast.bestweatherwidgetLARGE_RESOLUTION", value);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.live.weather.forecast.bestweatherwidgetLARGE_RESOLUTION", false);
    }

    /**
     * ACTION_TIME_TICK reaches only receivers registered in code, not ones declared in the
     * manifest, so the receiver is registered at runtime on the given context.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // Only the instance that was registered can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
