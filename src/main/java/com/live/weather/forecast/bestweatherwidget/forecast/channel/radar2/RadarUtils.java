/*
 * Builds an HTML page that embeds a Windy map from the windytv boot script, showing one weather
 * overlay, and a short script that switches overlays on a page already loaded. It also gives the
 * list, titles and units of the radar layers. RadarLayer names are the radarType strings passed
 * in. getOverlayName maps them to Windy overlay ids, and getUnitLabel picks a unit from the user's
 * unit preferences. buildHtml combines the two into a page whose map size comes from mapWidth and
 * mapHeight.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar2;

import android.content.Context;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Pressure;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class RadarUtils {
    /**
     * Pixel size of the map div. The values are read each time a page is built, so a change
     * affects only pages built afterwards.
     */
    public static int mapWidth;
    public static int mapHeight;

    static {
        mapWidth = 360;
        mapHeight = 560;
    }

    /**
     * buildHtml gives a whole page, not an address, so the map view loads it inline.
     */
    public static boolean useInlineHtml = true;

    /**
     * The toString names of these constants are the radarType strings that RadarType entries carry
     * and that the other methods take.
     */
    public enum RadarLayer {
        WIND, RAIN_SNOW, TEMPERATURE, CLOUDS, HUMIDITY, PRESSURE, WAVES, CURRENTS
    }

    /**
     * WIND is matched case-sensitively and the other layers ignore case, so "rain_snow" gives
     * "rain" but "wind" falls through to the default "temp". A null radarType throws.
     */
    public static String getOverlayName(String radarType) {
        return radarType.equals(RadarLayer.WIND.toString()) ? "wind" :
                radarType.equalsIgnoreCase(RadarLayer.RAIN_SNOW.toString()) ? "rain" :
                        radarType.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString()) ? "temp" :
                                radarType.equalsIgnoreCase(RadarLayer.CLOUDS.toString()) ? "clouds" :
                                        radarType.equalsIgnoreCase(RadarLayer.HUMIDITY.toString()) ? "rh" :
                                                radarType.equalsIgnoreCase(RadarLayer.PRESSURE.toString()) ? "pressure" :
                                                        radarType.equalsIgnoreCase(RadarLayer.WAVES.toString()) ? "waves" :
                                                                radarType.equalsIgnoreCase(RadarLayer.CURRENTS.toString()) ? "currents" : "temp";
    }

    /**
     * Returns the unit passed to the map overlay for the given radar type.
     */
    public static String getUnitLabel(Context context, String radarType) {
        // Takes a RadarLayer name. Temperature follows AppUtils.isFahrenheit. Wind reads
        // WIND_SPEED_UNIT, which defaults to Kmh. Pressure reads PRESSURE_UNIT with the app's mbar
        // default; hPa and mbar both give "hPa". Layers without a branch here (RAIN_SNOW,
        // HUMIDITY, CURRENTS and any unknown name) get "hPa".
        return radarType.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString()) ? (AppUtils.isFahrenheit(context) ? "°F" : "°C") :
                radarType.equalsIgnoreCase(RadarLayer.WIND.toString()) ? SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString()) ? "mph" : "km/h" :
                        radarType.equalsIgnoreCase(RadarLayer.PRESSURE.toString()) ? SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.mmHg.toString()) ? "mmHg" :
                                SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.inHg.toString()) ? "inHg" : "hPa" :
                                radarType.equalsIgnoreCase(RadarLayer.CLOUDS.toString()) ? SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString()) ? "in" : "mm" :
                                        radarType.equalsIgnoreCase(RadarLayer.WAVES.toString()) ? SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString()) ? "ft" : "m" :
                                                "hPa";

    }

    /**
     * The list follows the enum order. Wind and humidity labels have their colons removed. Each
     * entry carries a label, the layer name and two drawables.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:",""), RadarLayer.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), RadarLayer.RAIN_SNOW.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), RadarLayer.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), RadarLayer.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:",""), RadarLayer.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), RadarLayer.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), RadarLayer.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), RadarLayer.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        return radarTypes;
    }

    /**
     * Uses the same labels as getRadarTypes. An unknown type gives "", and WIND again needs an
     * exact-case match.
     */
    public static String getRadarTypeTitle(Context context, String radarType) {
        return radarType.equals(RadarLayer.WIND.toString()) ? context.getString(R.string.wind).replaceAll("\\:","") :
                radarType.equalsIgnoreCase(RadarLayer.RAIN_SNOW.toString()) ? context.getString(R.string.lbl_rain_snow) :
                        radarType.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString()) ? context.getString(R.string.settings_temperature) :
                                radarType.equalsIgnoreCase(RadarLayer.CLOUDS.toString()) ? context.getString(R.string.lbl_clouds) :
                                        radarType.equalsIgnoreCase(RadarLayer.HUMIDITY.toString()) ? context.getString(R.string.details_weather_humidity).replaceAll("\\:","") :
                                                radarType.equalsIgnoreCase(RadarLayer.PRESSURE.toString()) ? context.getString(R.string.lbl_pressure) :
                                                        radarType.equalsIgnoreCase(RadarLayer.WAVES.toString()) ? context.getString(R.string.lbl_waves) :
                                                                radarType.equalsIgnoreCase(RadarLayer.CURRENTS.toString()) ? context.getString(R.string.lbl_currents) : "";
    }

    /**
     * overlay must be an overlay id from getOverlayName, not a RadarLayer name. It is pasted
     * into the script both as a string and as the property name in W.overlays.<id>, so it must be
     * a plain identifier. For example, "wind" with lat 10.5 and lon -3.25 emits "lat: 10.5, lon:
     * -3.25".
     */
    public static String buildRadarHtml(String overlay, double lat, double lon, String unit) {
        DebugLog.loge("radar_type: " + overlay);
        // Only the humidity overlay "rh" uses level "550h". Every other id, including ones that
        // getOverlayName does not produce, uses "surface".
        String level = overlay.equals("rh") ? "550h" : "surface";

        // lat and lon are joined through Java's double formatting. Very small values come out in
        // exponent form, for example 0.0001 becomes "1.0E-4", which JavaScript still reads as a
        // number. unit is pasted inside single quotes, so it must contain no quote.
        return "<html>\n" +
                "  <head>\n" +
                "    <script src=\"https://cdnjs.cloudflare.com/ajax/libs/leaflet/0.7.7/leaflet.js\"></script>\n" +
                "    <style type=\"text/css\">\n" +
                "      #windyty {    height: " + mapHeight + "px; width: " + mapWidth + "px; \n" +
                "                    margin-left: -8px; margin-right: 8px;\n" +
                "                    position: relative;\n" +
                "                    margin-top: -8px; }\n" +
                "    </style>\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div id=\"windyty\"></div>\n" +
                "    \n" +
                "    <script type=\"text/javascript\">\n" +
                "          \n" +
                "      var windytyInit = {\n" +
                "        key: 'YOUR_WINDY_API_KEY',\n" +
                "        lat: " + lat + ", lon: " + lon + ", zoom: 7,\n" +
                "      }  \n" +
                "\n" +
                "      function windytyMain(map) {\n" +
                "\t  \n" +
                "\t\tW.setOverlay('" + overlay + "');\n" +
                "\t\tW.overlays." + overlay + ".setMetric('" + unit + "');\n" +
                "\t\tW.setLevel('" + level + "');\n" +
                "        \n" +
                "      }\n" +
                "    </script>\n" +
                "    \n" +
                "\n" +
                "    <script async defer src=\"https://api.windytv.com/v2.3/boot.js\"></script> \n" +
                "  </body>\n" +
                "</html>";
    }

    /**
     * The map page for a RadarLayer name, with its overlay id and unit.
     */
    public static String buildHtml(Context context, String radarType, double lat, double lon) {
        // For example, CLOUDS with WIND_SPEED_UNIT set to Mph gives overlay "clouds" and unit
        // "in". An unknown type gives overlay "temp" with unit "hPa".
        return buildRadarHtml(getOverlayName(radarType), lat, lon, getUnitLabel(context, radarType));
    }

    /**
     * Switches the overlay on a page that is already loaded. overlay must be an overlay id, as
     * in buildRadarHtml, because it becomes a property name.
     */
    public static String buildOverlayScript(String overlay, String unit) {
        // Unlike buildRadarHtml, it does not call W.setLevel, so this script never changes the
        // level.
        return "W.setOverlay('" + overlay + "');\n" +
                "W.overlays." + overlay + ".setMetric('" + unit + "');\n";
    }
}
