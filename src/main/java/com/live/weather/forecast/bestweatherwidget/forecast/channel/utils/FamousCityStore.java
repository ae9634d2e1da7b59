package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.FamousCity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.GeoPlace;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The famous cities offered by the place search, and the addresses already found for
 * coordinates (GeoPlace), kept as JSON in SharedPreference.
 */
public class FamousCityStore {
    private static final String GEO_PLACES = "GEO_PLACES";

    /**
     * json is a list of FamousCity (the Famous_Cities asset); it replaces the stored cities.
     */
    public static void saveFamousCities(Context context, String json) {
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        ApplicationModules.getInstants().insertFamousCity(context, cities);
    }

    /**
     * Marks the cities of the country the device is in (by country name, any case) as selected
     * and moves them to the front, so the search offers them first.
     */
    public static void onCountryDetected(Context context, String country) {
        List<FamousCity> cities = ApplicationModules.getInstants().getFamousCities(context);
        List<FamousCity> sorted = new ArrayList<>();
        for (FamousCity city : cities) {
            city.selected = city.country_name.equalsIgnoreCase(country);
            if (city.selected) sorted.add(city);
        }
        for (FamousCity city : cities) {
            if (!city.selected) sorted.add(city);
        }
        ApplicationModules.getInstants().insertFamousCity(context, sorted);
    }

    /**
     * Stored under its latitude and longitude text, replacing any place there.
     */
    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        HashMap<String, GeoPlace> places = getGeoPlaces(context);
        places.put(geoPlace.latitude + "," + geoPlace.longitude, geoPlace);
        SharedPreference.setString(context, GEO_PLACES, new Gson().toJson(places));
    }

    /**
     * The place saved under exactly this latitude and longitude text, or null.
     */
    public static GeoPlace findGeoPlace(Context context, String latitude, String longitude) {
        return getGeoPlaces(context).get(latitude + "," + longitude);
    }

    private static HashMap<String, GeoPlace> getGeoPlaces(Context context) {
        HashMap<String, GeoPlace> places = new Gson().fromJson(SharedPreference.getString(context, GEO_PLACES, "{}"),
                new TypeToken<HashMap<String, GeoPlace>>() {
                }.getType());
        return places == null ? new HashMap<>() : places;
    }
}
