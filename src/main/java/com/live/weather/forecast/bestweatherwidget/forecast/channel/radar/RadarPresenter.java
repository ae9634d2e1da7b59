/*
 * Looks up the named address, keeps its coordinates and gives the attached RadarView a radar page
 * built by RadarUtils. load first refreshes the unit settings, then looks up the address, which
 * triggers the first page build. loadRadarUrl can be called again at any time and reuses the
 * stored coordinates, which stay 0 until an address is found.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar;

import android.content.Context;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.Presenter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.AppSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar2.RadarUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends Presenter<RadarView> {
    private Context context;
    private AppSettings settings;
    private String addressName = "";
    /**
     * These stay 0 until loadAddress finds an address, so an earlier build uses 0, 0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private int selectedIndex = 0;

    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    public RadarPresenter(Context context, String address) {
        this.context = context;
        this.addressName = address;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    public void load() {
        applySettings();
        loadAddress();
    }

    public void loadAddress() {
        try {
            Address address = ApplicationModules.getAddressByName(context, addressName);
            // The view is told before the null check, so it receives the lookup result as found;
            // any exception, including one from the view, is caught and logged.
            getView().onAddressLoaded(address);
            if (address != null) {
                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();
                loadRadarUrl();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void loadRadarUrl() {
        applySettings();
        // The radar type is read from PreferenceHelper on each build, so a newly stored type takes
        // effect on the next call.
        String html = RadarUtils.buildHtml(context, PreferenceHelper.getRadarType(context), latitude, longitude);
        // After detachView, the page is still built but not shown.
        if (getView() != null) {
            getView().showRadarPage(html);
        }
    }

    private void applySettings() {
        if (AppUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        // If no wind unit has been saved, the Kmh value is used as its string form.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }

}
