/*
 * Builds the request URLs for location and weather calls. Every builder except buildIpFindUrl
 * wraps the upstream request in a query of the form
 * version=1&type=N&app_id=...&request=<upstream>. That query is logged unencoded at debug level,
 * passed through AppUtils.encodeParam, and appended as the single param value of api.php on the
 * proxy host.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

/**
 * The hosts can be pointed elsewhere with system properties: "weather.api.base" for the weather
 * proxy (default http://weather-api.example) and "weather.ipfind.base" for the IP service (default
 * https://ipfind.co).
 */
public class UrlBuilder {
    /*IP Find*/
    public static String buildIpFindUrl(String apiKey) {
        // The stored key is appended directly as the auth query value.
        return System.getProperty("weather.ipfind.base", "https://ipfind.co") + "/me?auth=" + apiKey;
    }

    public static String buildIpLocationUrl() {
        StringBuilder param = new StringBuilder();

        param.append("version=1" + "&");
        // Type 1 is used only by this key request.
        param.append("type=1");
        param.append("&app_id=" + "YOUR_APP_ID");
        param.append("&request=https://ipfind.co/me?auth=SERVICE_KEY");

        String paramUrl = AppUtils.encodeParam(param.toString());
        DebugLog.logd("URL: "+ param.toString());

        // trim() strips whitespace from both ends of the finished URL, such as around the base
        // taken from the property.
        return (System.getProperty("weather.api.base", "http://weather-api.example") + "/api.php" + "?param=" + paramUrl).trim();
    }

    public static String buildGeocodeUrl(double latitude, double longitude) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        decimalFormat.format(latitude).replaceAll("\\,", ".");
        decimalFormat.format(longitude).replaceAll("\\,", ".");
        StringBuilder param = new StringBuilder();

        param.append("version=1" + "&");
        param.append("type=4");
        param.append("&app_id=" + "YOUR_APP_ID");
        param.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Doubles are joined with Double.toString, which always uses a dot whatever the locale:
        // 21.0285 and 105.8542 give latlng=21.0285,105.8542.
        param.append("latlng=" + latitude + "," + longitude);
        param.append("&key=SERVICE_KEY");

        String paramUrl = AppUtils.encodeParam(param.toString());
        DebugLog.logd("URL: "+ param.toString());

        return (System.getProperty("weather.api.base", "http://weather-api.example") + "/api.php" + "?param=" + paramUrl).trim();
    }

    public static String buildGeocodeByAddressUrl(String address) {
        StringBuilder param = new StringBuilder();

        param.append("version=1" + "&");
        // Both geocode builders use type 4; they differ only in sending latlng or address.
        param.append("type=4");
        param.append("&app_id=" + "YOUR_APP_ID");
        param.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is encoded here by AppUtils.encodeAddress and then again, with the whole
        // query, by encodeParam.
        param.append("address=" + AppUtils.encodeAddress(address));
        param.append("&key=SERVICE_KEY");

        String paramUrl = AppUtils.encodeParam(param.toString());
        DebugLog.logd("URL: "+ param.toString());

        return (System.getProperty("weather.api.base", "http://weather-api.example") + "/api.php" + "?param=" + paramUrl).trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        decimalFormat.format(latitude).replaceAll("\\,", ".");
        decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder param = new StringBuilder();

        param.append("version=1" + "&");
        // Forecast requests use type 2 and end the upstream path with lat,lng.
        param.append("type=2");
        param.append("&app_id=" + "YOUR_APP_ID");
        param.append("&request=https://api.forecast.io/forecast/SERVICE_KEY/");
        param.append(latitude + "," + longitude);

        String paramUrl = AppUtils.encodeParam(param.toString());
        DebugLog.logd("URL: "+ param.toString());

        return (System.getProperty("weather.api.base", "http://weather-api.example") + "/api.php" + "?param=" + paramUrl).trim();
    }

    public static String buildHourlyForecastUrl(double latitude, double longitude, long timestamp) {
        StringBuilder param = new StringBuilder();

        param.append("version=1" + "&");
        // Hourly requests use type 5.
        param.append("type=5");
        param.append("&app_id=" + "YOUR_APP_ID");
        param.append("&request=https://api.forecast.io/forecast/SERVICE_KEY/");
        // The timestamp is added as a third comma-separated value after the coordinates.
        param.append(latitude + "," + longitude + "," + timestamp);

        String paramUrl = AppUtils.encodeParam(param.toString());
        DebugLog.logd("URL: "+ param.toString());

        return (System.getProperty("weather.api.base", "http://weather-api.example") + "/api.php" + "?param=" + paramUrl).trim();
    }
}
