package com.live.weather.forecast.bestweatherwidget.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar2.RadarUtils;

import java.lang.reflect.Type;

/**
 * The app's settings, in the default SharedPreferences. A boolean is stored as the text "true" or
 * "false", so a key saved with saveBooleanSPR reads the same through getStringKey, and one saved
 * with saveStringSPR the same through getBooleanSPR. Unset keys read as false (""), except the
 * first-run flag and the current-location switch, which start on.
 */
public class PreferenceHelper {
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getDefault(String key) {
        return key.equals("KEY_FIRT_SETTINGS") || key.equals("KEY_CURRENT_LOCATION") ? "true" : "";
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return Boolean.parseBoolean(getStringKey(key, context));
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static String getStringKey(String key, Context context) {
        return getPreferences(context).getString(key, getDefault(key));
    }

    public static void saveStringSPR(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getInt(context, key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        setInt(context, key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        return new Gson().fromJson(getPreferences(context).getString(key, null), type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * The ipfind key, "" until one has been fetched.
     */
    public static String getApiKeyFindLocation(Context context) {
        return getStringKey(KEY_API_KEY_FIND_LOCATION, context);
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, apiKey, context);
    }

    /**
     * The chosen radar layer name; the first layer, as the radar's menu shows it, until one has
     * been chosen.
     */
    public static String getRadarType(Context context) {
        return getPreferences(context).getString(KEY_RADAR_TYPE, RadarUtils.RadarLayer.WIND.toString());
    }

    public static void setRadarType(Context context, String radarType) {
        saveStringSPR(KEY_RADAR_TYPE, radarType, context);
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }
}
