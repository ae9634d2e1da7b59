// Stand-in for the three hosts the app calls and that can't be had here: the weather proxy
// (http://weather-api.example/api.php?param=...), the IP locator (https://ipfind.co/me?auth=KEY) and
// the more-apps host (http://apps.example/). One small HTTP server on a free loopback port that
// computes each answer from the request; start() points the app's URL settings at it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherProxyServer {

    /** name, city, country, country code, latitude, longitude, time zone */
    static final Object[][] PLACES = {
            {"London", "London", "United Kingdom", "GB", 51.5074, -0.1278, "Europe/London"},
            {"Paris", "Paris", "France", "FR", 48.8566, 2.3522, "Europe/Paris"},
            {"Berlin", "Berlin", "Germany", "DE", 52.52, 13.405, "Europe/Berlin"},
            {"New York", "New York", "United States", "US", 40.7128, -74.006, "America/New_York"},
            {"Los Angeles", "Los Angeles", "United States", "US", 34.0522, -118.2437, "America/Los_Angeles"},
            {"Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503, "Asia/Tokyo"},
            {"Hanoi", "Hanoi", "Vietnam", "VN", 21.0285, 105.8542, "Asia/Ho_Chi_Minh"},
            {"Sydney", "Sydney", "Australia", "AU", -33.8688, 151.2093, "Australia/Sydney"},
            {"Cairo", "Cairo", "Egypt", "EG", 30.0444, 31.2357, "Africa/Cairo"},
            {"Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173, "Europe/Moscow"},
    };
    /** Callers from loopback are located at this row of PLACES. */
    static final int LOOPBACK_PLACE = 0;

    private final HttpServer server;
    public volatile int requests;

    private WeatherProxyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and points the app's hosts at it (the settings UrlBuilder etc. read). */
    public static WeatherProxyServer start() throws IOException {
        WeatherProxyServer s = new WeatherProxyServer();
        s.use();
        return s;
    }

    /** Points the app's hosts at this server (again, after another one was started). */
    public void use() {
        String base = baseUrl();
        System.setProperty("weather.api.base", base);
        System.setProperty("weather.ipfind.base", base);
        System.setProperty("weather.apps.base", base);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        requests++;
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int code = 200;
        String body;
        try {
            if (path.startsWith("/api.php")) {
                body = proxy(decodeParam(queryValue(query, "param")));
            } else if (path.startsWith("/me")) {
                String auth = queryValue(query, "auth");
                if (auth == null || !auth.equals(key("YOUR_APP_ID"))) {
                    code = 401;
                    body = "{\"error\":\"invalid auth key\"}";
                } else {
                    // In this stub a loopback caller is always placed at row LOOPBACK_PLACE and
                    // any other caller at a row picked by its address's hash, so the answer is one
                    // of the ten PLACES rows rather than a lookup of where the address really is.
                    body = ipLocation(ex.getRemoteAddress().getAddress().isLoopbackAddress()
                            ? LOOPBACK_PLACE : Math.abs(ex.getRemoteAddress().getAddress().hashCode()) % PLACES.length);
                }
            } else {
                JsonObject apps = new JsonObject();
                apps.addProperty("moreapp", "developer?id=Weather+Apps");
                body = apps.toString();
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String queryValue(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The inverse of the app's AppUtils.encodeParam. */
    static String decodeParam(String param) {
        if (param == null) throw new IllegalArgumentException("no param");
        return URLDecoder.decode(param, StandardCharsets.UTF_8);
    }

    /** param: version=1&type=N&app_id=ID&request=URL (the request runs to the end). */
    String proxy(String param) {
        int at = param.indexOf("&request=");
        if (at < 0) throw new IllegalArgumentException("no request");
        String head = param.substring(0, at);
        String request = param.substring(at + "&request=".length());
        String type = queryValue(head, "type");
        String appId = queryValue(head, "app_id");
        if ("1".equals(type)) {
            return key(appId);
        }
        if ("2".equals(type) || "5".equals(type)) {
            String[] parts = request.substring(request.lastIndexOf('/') + 1).split(",");
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            long time = parts.length > 2 ? Long.parseLong(parts[2].trim()) : System.currentTimeMillis() / 1000;
            return forecast(lat, lng, time);
        }
        if ("4".equals(type)) {
            String latlng = queryValue(request.substring(request.indexOf('?') + 1), "latlng");
            String address = queryValue(request.substring(request.indexOf('?') + 1), "address");
            return geocode(latlng, address == null ? null : URLDecoder.decode(address, StandardCharsets.UTF_8));
        }
        throw new IllegalArgumentException("unknown type " + type);
    }

    /** The key the proxy issues to an app and the IP locator accepts. */
    static String key(String appId) {
        // In this stub the key is derived from the hash of the app id, so every app id, even null,
        // gets one, and the same id always gets the same key; proxy type 1 hands it out and /me
        // accepts only key("YOUR_APP_ID").
        return "key" + Integer.toHexString(String.valueOf(appId).hashCode());
    }

    String ipLocation(int place) {
        Object[] p = PLACES[place];
        JsonObject o = new JsonObject();
        o.addProperty("city", (String) p[1]);
        o.addProperty("country", (String) p[2]);
        o.addProperty("country_code", (String) p[3]);
        o.addProperty("latitude", (Double) p[4]);
        o.addProperty("longitude", (Double) p[5]);
        return o.toString();
    }

    static int nearest(double lat, double lng) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < PLACES.length; i++) {
            double dLat = lat - (Double) PLACES[i][4], dLng = lng - (Double) PLACES[i][5];
            double d = dLat * dLat + dLng * dLng;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * The answer mirrors the Google Geocoding result layout but carries no status field such as OK
     * or ZERO_RESULTS. A latlng always gives exactly the one nearest row. An address gives only
     * the rows whose name and query share a prefix, so "new" finds New York and "tokyo station"
     * finds Tokyo. An empty or unmatched address gives an empty results array.
     */
    String geocode(String latlng, String address) {
        JsonArray results = new JsonArray();
        if (latlng != null) {
            String[] ll = latlng.split(",");
            results.add(place(nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]))));
        } else if (address != null) {
            String q = address.trim().toLowerCase(Locale.US);
            for (int i = 0; i < PLACES.length; i++) {
                String name = ((String) PLACES[i][0]).toLowerCase(Locale.US);
                if (!q.isEmpty() && (name.startsWith(q) || q.startsWith(name))) {
                    results.add(place(i));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return o.toString();
    }

    static JsonObject place(int i) {
        Object[] p = PLACES[i];
        JsonObject r = new JsonObject();
        r.addProperty("formatted_address", p[1] + ", " + p[2]);
        JsonArray components = new JsonArray();
        components.add(component((String) p[1], (String) p[1], "locality"));
        components.add(component((String) p[2], (String) p[3], "country"));
        r.add("address_components", components);
        JsonObject location = new JsonObject();
        location.addProperty("lat", (Double) p[4]);
        location.addProperty("lng", (Double) p[5]);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        r.add("geometry", geometry);
        return r;
    }

    static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        return c;
    }

    /** The forecast for a place and time: made up plainly from the coordinates and the time. */
    String forecast(double lat, double lng, long time) {
        int near = nearest(lat, lng);
        double dLat = lat - (Double) PLACES[near][4], dLng = lng - (Double) PLACES[near][5];
        // Within 5 degrees of a listed place its named zone is used. Farther away, the fixed
        // Etc/GMT zone of the 15-degree band is used instead of the real local zone. Etc names
        // invert the sign, so lng 100 gives round 7 and "Etc/GMT-7", which is UTC+7.
        String zone = dLat * dLat + dLng * dLng < 25 ? (String) PLACES[near][6]
                : "Etc/GMT" + (Math.round(lng / 15) <= 0 ? "+" : "-") + Math.abs(Math.round(lng / 15));
        TimeZone tz = TimeZone.getTimeZone(zone);
        long offsetSec = tz.getOffset(time * 1000) / 1000;
        long hourStart = time - time % 3600;
        long dayStart = (time + offsetSec) - (time + offsetSec) % 86400 - offsetSec;

        JsonObject o = new JsonObject();
        o.addProperty("timezone", zone);
        o.addProperty("offset", String.valueOf(offsetSec / 3600.0).replaceAll("\\.0$", ""));
        o.add("currently", point(lat, lng, time, offsetSec));
        JsonArray hours = new JsonArray();
        // Hourly holds 48 points from the start of the current UTC hour and daily holds 8 from
        // local midnight. No minutely, alerts or flags blocks are sent.
        for (int h = 0; h < 48; h++) {
            hours.add(point(lat, lng, hourStart + h * 3600L, offsetSec));
        }
        o.add("hourly", block(hours));
        JsonArray days = new JsonArray();
        for (int d = 0; d < 8; d++) {
            days.add(day(lat, lng, dayStart + d * 86400L, offsetSec));
        }
        o.add("daily", block(days));
        return o.toString();
    }

    static JsonObject block(JsonArray data) {
        JsonObject b = new JsonObject();
        b.add("data", data);
        return b;
    }

    /** A number in [0, 1) fixed by the place and the day. */
    static double noise(double lat, double lng, long day, int salt) {
        long h = Double.doubleToLongBits(Math.round(lat * 100) + 31 * Math.round(lng * 100)) * 1000003L
                + day * 7919L + salt * 104729L;
        h ^= (h >>> 29);
        h *= 0x9E3779B97F4A7C15L;
        h ^= (h >>> 32);
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    /** °F at a time: warmer nearer the equator and in the local afternoon. */
    static double temperature(double lat, long time, long offsetSec, double dayNoise) {
        double localHour = ((time + offsetSec) % 86400 + 86400) % 86400 / 3600.0;
        return 82 - 0.55 * Math.abs(lat) + 9 * Math.sin((localHour - 9) / 24 * 2 * Math.PI) + 8 * (dayNoise - 0.5);
    }

    static boolean isNight(long time, long offsetSec) {
        double localHour = ((time + offsetSec) % 86400 + 86400) % 86400 / 3600.0;
        return localHour < 6 || localHour >= 18;
    }

    static String[] sky(double cloud, double rain, double temp, boolean night) {
        if (rain > 0.6) return temp < 32 ? new String[]{"Snow", "snow"} : new String[]{"Rain", "rain"};
        if (cloud > 0.75) return new String[]{"Overcast", "cloudy"};
        if (cloud > 0.35) return new String[]{"Partly Cloudy", night ? "partly-cloudy-night" : "partly-cloudy-day"};
        return new String[]{"Clear", night ? "clear-night" : "clear-day"};
    }

    static JsonObject point(double lat, double lng, long time, long offsetSec) {
        long day = Math.floorDiv(time + offsetSec, 86400);
        double cloud = noise(lat, lng, day, 1), rain = noise(lat, lng, day, 2) * cloud;
        double temp = temperature(lat, time, offsetSec, noise(lat, lng, day, 3));
        double humidity = 0.35 + 0.6 * cloud;
        String[] sky = sky(cloud, rain, temp, isNight(time, offsetSec));
        JsonObject p = new JsonObject();
        p.addProperty("time", time);
        p.addProperty("summary", sky[0]);
        p.addProperty("icon", sky[1]);
        p.addProperty("precipIntensity", round(rain > 0.6 ? rain * 0.1 : 0, 4));
        p.addProperty("precipProbability", round(rain, 2));
        if (rain > 0.6) p.addProperty("precipType", temp < 32 ? "snow" : "rain");
        p.addProperty("temperature", round(temp, 2));
        p.addProperty("apparentTemperature", round(temp - 4 * noise(lat, lng, day, 4), 2));
        p.addProperty("dewPoint", round(temp - (1 - humidity) * 36, 2));
        p.addProperty("humidity", round(humidity, 2));
        p.addProperty("pressure", round(1000 + 30 * noise(lat, lng, day, 5), 1));
        p.addProperty("windSpeed", round(2 + 18 * noise(lat, lng, day, 6), 2));
        p.addProperty("windBearing", (int) (360 * noise(lat, lng, day, 7)));
        p.addProperty("cloudCover", round(cloud, 2));
        p.addProperty("uvIndex", isNight(time, offsetSec) ? 0 : (int) (10 * (1 - cloud)));
        p.addProperty("ozone", round(280 + 40 * noise(lat, lng, day, 8), 1));
        return p;
    }

    static JsonObject day(double lat, double lng, long dayStart, long offsetSec) {
        JsonObject d = point(lat, lng, dayStart + 12 * 3600, offsetSec);
        d.addProperty("time", dayStart);
        long dayIndex = Math.floorDiv(dayStart + offsetSec, 86400);
        double dayNoise = noise(lat, lng, dayIndex, 3);
        d.addProperty("temperatureMax", round(temperature(lat, dayStart + 15 * 3600, offsetSec, dayNoise), 2));
        d.addProperty("temperatureMin", round(temperature(lat, dayStart + 3 * 3600, offsetSec, dayNoise), 2));
        d.addProperty("apparentTemperatureMax", round(d.get("temperatureMax").getAsDouble() - 4 * noise(lat, lng, dayIndex, 4), 2));
        // In this stub sunrise always falls between 06:00 and 06:30 local and sunset between 18:00
        // and 18:30, whatever the latitude or season, unlike real sun times.
        d.addProperty("sunriseTime", dayStart + 6 * 3600 + (long) (1800 * noise(lat, lng, dayIndex, 9)));
        d.addProperty("sunsetTime", dayStart + 18 * 3600 + (long) (1800 * noise(lat, lng, dayIndex, 10)));
        // The moon's age in lunations since a new moon (2000-01-06 18:14 UTC), as Dark Sky gives it.
        double lunation = ((dayStart - 947182440L) / 86400.0) / 29.530588;
        d.addProperty("moonPhase", round(lunation - Math.floor(lunation), 2));
        return d;
    }

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }
}
