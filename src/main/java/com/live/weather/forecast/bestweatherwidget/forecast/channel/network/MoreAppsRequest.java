/*
 * Fetches the more-apps listing and stores it. fetchMoreApps sends one request with this object as
 * its own callback. onResult parses the reply as JSON and saves its "moreapp" string through
 * AppLinks. Failures are only logged.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

import android.content.Context;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppLinks;
import com.utility.DebugLog;

import org.json.JSONObject;

public class MoreAppsRequest implements ResultCallback{
    private Context context;

    public MoreAppsRequest(Context context){
        this.context = context;
    }

    public void fetchMoreApps(){
        if(context == null){
            return;
        }

        VolleyRequestHelper requestHelper = new VolleyRequestHelper();
        // "weather.apps.base" (system property) points this at another host.
        String url = System.getProperty("weather.apps.base", "http://apps.example") + "/";
        String tag = "com.live.weather.forecast.bestweatherwidgetMORE_APPS_API";
        requestHelper.requestWithContext(context,url, tag, false, this);
    }

    @Override
    public void onResult(boolean success, Object object) {
        if(context == null){
            return;
        }

        if(success){
            try{
                JSONObject json = new JSONObject(String.valueOf(object));
                // getString throws if "moreapp" is missing, which lands in the catch below and
                // leaves the stored info unchanged.
                String moreApps = json.getString("moreapp");
                DebugLog.loge(moreApps);
                AppLinks.saveMoreAppsInfo(context,moreApps);
            }catch (Exception e){
                DebugLog.loge(e);
            }
        }else{
            DebugLog.loge(object);
        }
    }
}
