/*
 * Stores and reads one int location position through PreferenceHelper under the key "POSITION".
 * The getter and setter must share that key to see each other's value.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.models;

import android.content.Context;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
