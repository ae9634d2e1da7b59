/*
 * Keeps each widget pointed at one entry of the app's saved address list. resolveAddress turns a
 * stored position into an Address, clamps the position into range and writes the clamped position
 * back through WidgetStateHelper. showNextAddress and showPreviousAddress step that stored
 * position with wraparound and then call updateWidgets. Its broadcast makes the provider redraw,
 * and the redraw calls resolveAddress again. getWeather reads cached weather by the address id.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {
    /**
     * Looks the weather up by the address's id; the provider treats a null result as having no
     * cached weather yet.
     */
    public WeatherEntity getWeather(Context context, Address address) {
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    /**
     * Returns null only when the address list is empty, and in that case saves the widget's entry
     * with an empty id and position 0.
     */
    public Address resolveAddress(Context context, int addressPosition, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        Address address = null;
        if (!addresses.isEmpty()) {
            // A missing saved position (-1 from getWidgetAddressPosition) becomes 0, and with
            // three addresses a stale position of 5 becomes 2.
            if (addressPosition < 0) addressPosition = 0;
            if (addressPosition >= addresses.size()) addressPosition = addresses.size() - 1;
            address = addresses.get(addressPosition);
            // Writing the clamped position back lets later next and previous steps start from a
            // valid index after addresses have been removed.
            WidgetStateHelper.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(address), addressPosition);
        } else {
            WidgetStateHelper.saveWidgetAddress(context, appWidgetId, "", 0);
        }
        return address;
    }

    /**
     * Advances with wraparound. With three addresses, position 1 goes to 2, and both 2 and a
     * missing -1 go to 0. With no addresses nothing is saved, but the redraw broadcast is still
     * sent.
     */
    public void showNextAddress(Context context, int appWidgetId, Class serviceClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        if (!addresses.isEmpty()) {
            if (addressPosition < addresses.size() - 1) {
                WidgetStateHelper.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addresses.get(addressPosition + 1)), addressPosition + 1);
            } else {
                WidgetStateHelper.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addresses.get(0)), 0);
            }
        }
        updateWidgets(context, serviceClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId));
    }

    /**
     * Steps back with wraparound: position 2 goes to 1, while 0, -1 or any position past the end
     * goes to the last index.
     */
    public void showPreviousAddress(Context context, int appWidgetId, Class serviceClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        if (!addresses.isEmpty()) {
            if (addressPosition > 0 && addressPosition <= addresses.size() - 1) {
                WidgetStateHelper.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addresses.get(addressPosition - 1)), addressPosition - 1);
            } else {
                WidgetStateHelper.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addresses.get(addresses.size() - 1)), addresses.size() - 1);
            }
        }
        updateWidgets(context, serviceClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId));
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE carrying every instance id of the given class, so each
     * instance redraws. serviceClass is both the intent target and the ComponentName whose ids are
     * listed, so it must be the widget provider receiver. Nothing is sent when no instance exists.
     */
    public void updateWidgets(Context context, Class serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, serviceClass));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
