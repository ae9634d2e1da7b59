package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Precipitation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Pressure;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.LockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetAddressNavigator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProviderTrans;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_5x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_5x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_5x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x4;
import com.utility.SharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Unit conversions, labels, icons and small app-wide helpers. Weather values arrive from the
 * forecast in US units: °F, mph, inches and hPa.
 */
public class AppUtils {

    /**
     * Every home-screen widget provider of the app.
     */
    private static final Class[] WIDGET_PROVIDERS = {
            WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x3.class,
            WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class,
            WidgetProviderTrans.class, WidgetProvider_4x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    private static MaterialDialog progressDialog;

    /* ---------- conversions ---------- */

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public static double toKmh(double mph) {
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        return mph * 5280 / 3600;
    }

    public static double hpaToMmHg(double hpa) {
        return hpa * 0.750062;
    }

    public static double hpaToInHg(double hpa) {
        return hpa * 0.0295300;
    }

    public static double toMillimetres(double inches) {
        return inches * 25.4;
    }

    /* ---------- labels ---------- */

    /**
     * The wind in the unit chosen in the settings (km/h when none is stored), rounded, with the
     * unit name: 10 mph gives "16 km/h".
     */
    public static String formatWindSpeed(Context context, double mph) {
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        if (unit.equals(WindSpeed.Kmh.toString()))
            return Math.round(toKmh(mph)) + " " + context.getString(R.string.distance_km);
        if (unit.equals(WindSpeed.Ms.toString()))
            return Math.round(toMs(mph)) + " " + context.getString(R.string.distance_ms);
        if (unit.equals(WindSpeed.Knot.toString()))
            return Math.round(toKnots(mph)) + " " + context.getString(R.string.distance_knot);
        if (unit.equals(WindSpeed.Fts.toString()))
            return Math.round(toFts(mph)) + " " + context.getString(R.string.distance_fts);
        return Math.round(mph) + " " + context.getString(R.string.distance_mi);
    }

    public static String getDisplayName(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getDisplayName(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getDisplayName(Context context, Precipitation precipitation) {
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * The forecast is requested in English, the app's only language, so its summary is shown as
     * it comes. Null gives "".
     */
    public static String formatSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    /**
     * True when the forecast names no precipitation type (Dark Sky leaves it out when nothing
     * falls).
     */
    public static boolean isPrecipTypeNone(Context context, String precipType) {
        return TextUtils.isEmpty(precipType);
    }

    /**
     * "rain", "snow" and "sleet" give their names; any other type is shown as it comes.
     */
    public static String getPrecipTypeLabel(Context context, String precipType) {
        if ("rain".equalsIgnoreCase(precipType)) return context.getString(R.string.precip_rain);
        if ("snow".equalsIgnoreCase(precipType)) return context.getString(R.string.precip_snow);
        if ("sleet".equalsIgnoreCase(precipType)) return context.getString(R.string.precip_sleet);
        return precipType == null ? "" : precipType;
    }

    /**
     * The WHO exposure level: below 3 low, below 6 moderate, below 8 high, below 11 very high,
     * else extreme.
     */
    public static String getUvIndexLabel(Context context, double uvIndex) {
        if (uvIndex < 3) return context.getString(R.string.uv_low);
        if (uvIndex < 6) return context.getString(R.string.uv_moderate);
        if (uvIndex < 8) return context.getString(R.string.uv_high);
        if (uvIndex < 11) return context.getString(R.string.uv_very_high);
        return context.getString(R.string.uv_extreme);
    }

    /**
     * The truncated index with its level, as the home screen writes it: 5.8 gives "5 (Moderate)".
     */
    public static String getUvIndexText(Context context, double uvIndex) {
        return (int) uvIndex + " (" + getUvIndexLabel(context, uvIndex) + ")";
    }

    /**
     * The 16-point compass name of a bearing in degrees: 0 gives "N", 100 gives "E".
     */
    public static String getWindDirection(double bearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        return directions[(((int) Math.round(bearing / 22.5)) % 16 + 16) % 16];
    }

    /**
     * Dark Sky's moonPhase runs from 0 (new moon) through 0.5 (full moon) to 1; it is rounded to
     * the nearest eighth.
     */
    private static int moonPhaseIndex(double moonPhase) {
        return (((int) Math.round(moonPhase * 8)) % 8 + 8) % 8;
    }

    public static String getMoonPhaseName(double moonPhase, Context context) {
        return context.getResources().getStringArray(R.array.moon_phases)[moonPhaseIndex(moonPhase)];
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        int[] icons = {R.drawable.ic_moon_phase_0, R.drawable.ic_moon_phase_1, R.drawable.ic_moon_phase_2,
                R.drawable.ic_moon_phase_3, R.drawable.ic_moon_phase_4, R.drawable.ic_moon_phase_5,
                R.drawable.ic_moon_phase_6, R.drawable.ic_moon_phase_7};
        return icons[moonPhaseIndex(moonPhase)];
    }

    /* ---------- icons and backgrounds ---------- */

    /**
     * The drawable of a Dark Sky icon code; an empty or unknown code gives the cloudy icon.
     */
    public static int getWeatherIconRes(String icon) {
        if (icon == null) return R.drawable.ic_cloudy_max;
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day_max;
            case "clear-night":
                return R.drawable.ic_clear_night_max;
            case "rain":
                return R.drawable.ic_rain_max;
            case "snow":
                return R.drawable.ic_snow_max;
            case "sleet":
                return R.drawable.ic_sleet_max;
            case "wind":
                return R.drawable.ic_wind_max;
            case "fog":
                return R.drawable.ic_fog_max;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day_max;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night_max;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /**
     * As getWeatherIconRes, except that a summary containing "Humid" (case-sensitive) gets the
     * humidity icon.
     */
    public static int getSummaryIconRes(String summary, String icon) {
        if (summary != null && summary.contains("Humid")) return R.drawable.humidity;
        return getWeatherIconRes(icon);
    }

    /**
     * "snow" in any letter case gets the snow icon, anything else the rain icon.
     */
    public static int getPrecipIconRes(String precipType) {
        return "snow".equalsIgnoreCase(precipType) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    /**
     * The background picture of a Dark Sky icon code; an empty or unknown code gives the
     * partly-cloudy day background.
     */
    public static int getBackgroundForIcon(String icon) {
        if (icon == null) return R.drawable.partly_cloudy_day_widget_bg;
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }

    public static void loadBackground(Activity activity, int resId, ImageView imageView) {
        imageView.setImageResource(resId);
    }

    /* ---------- settings ---------- */

    public static boolean isFahrenheit(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", context);
    }

    public static boolean is12HourFormat(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", context);
    }

    /**
     * Whether places show their full geocoded address rather than the short one; nothing in the
     * app turns it on, so the short one is shown.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    /* ---------- dates ---------- */

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * ms printed with the Joda pattern in the zone with that id (an unknown id gives GMT).
     */
    public static String formatTime(long ms, String timeZoneId, String pattern) {
        return DateTimeFormat.forPattern(pattern)
                .withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId))).print(ms);
    }

    /**
     * The date pattern chosen in the settings. Empty or "SYSTEM_DATE_FORMAT" means the device's:
     * its date format setting, else its medium date style.
     */
    public static String getDateFormatPattern(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            if (TextUtils.isEmpty(pattern)) {
                java.text.DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
                pattern = format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "MMM dd, yyyy";
            }
        }
        return pattern;
    }

    public static String getTimePattern(Context context) {
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /**
     * timeSeconds is epoch seconds: the short weekday and the date in the settings' pattern, at
     * the place's time zone, e.g. "Mon, 12/16/2019".
     */
    public static String formatDayName(long timeSeconds, String timeZoneId, Context context) {
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEE, " + getDateFormatPattern(context));
    }

    /**
     * The full weekday and the date in the settings' pattern, in the device's zone.
     */
    public static String formatDay(Context context, long ms) {
        return DateTimeFormat.forPattern("EEEE, " + getDateFormatPattern(context)).print(ms);
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /* ---------- search and network ---------- */

    /**
     * Lower case without accents, each run of anything but letters and digits made one space,
     * trimmed: "Hà Nội, Việt Nam" gives "ha noi viet nam". Applying it twice changes nothing.
     */
    public static String normalizeSearchText(String text) {
        if (text == null) return "";
        String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = s.replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.ROOT);
        return s.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * The weather proxy's param: the query URL-encoded (UTF-8), which the proxy decodes.
     */
    public static String encodeParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The address within the geocoding request, URL-encoded (UTF-8).
     */
    public static String encodeAddress(String address) {
        return encodeParam(address);
    }

    /**
     * The proxy's response body as the app reads it. The proxy sends the JSON as it is, so there
     * is nothing to undo.
     */
    public static String processResponse(String response) {
        return response;
    }

    /* ---------- widgets ---------- */

    /**
     * Redraws every widget of every provider.
     */
    public static void refreshWidgets(Context context) {
        WidgetAddressNavigator navigator = new WidgetAddressNavigator();
        for (Class provider : WIDGET_PROVIDERS) {
            navigator.updateWidgets(context, provider);
        }
    }

    /**
     * Makes the widget's hourly and daily lists reload their rows.
     */
    public static void refreshWidgetPage(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /**
     * True while at least one of the app's widgets is on the home screen.
     */
    public static boolean canUpdateWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) return true;
        }
        return false;
    }

    /* ---------- views, dialogs, services ---------- */

    public static MaterialDialog createLoadingDialog(Context context) {
        return new MaterialDialog.Builder(context).content(R.string.alert_loading_data)
                .progress(true, 0).cancelable(false).build();
    }

    /**
     * One progress dialog at a time: a new one replaces the one showing.
     */
    public static void showProgress(Context context, String message) {
        hideProgress();
        progressDialog = new MaterialDialog.Builder(context).content(message).progress(true, 0).show();
    }

    public static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        progressDialog = null;
    }

    /**
     * Known only after layout: true when the last line shown is cut with an ellipsis.
     */
    public static boolean isTextEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout == null || layout.getLineCount() == 0) return false;
        return layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (visible) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets the view's size to percentages of the screen; a percentage below 1 leaves that side as
     * it is. resizeDialogView(c, v, 90, -1) makes it 90% of the screen wide.
     */
    public static void resizeDialogView(Context context, View view, int widthPercent, int heightPercent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (widthPercent > 0) params.width = DisplayUtils.getScreenWidth(context) * widthPercent / 100;
        if (heightPercent > 0) params.height = DisplayUtils.getScreenHeight(context) * heightPercent / 100;
        view.setLayoutParams(params);
    }

    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The whole asset file as UTF-8 text.
     */
    public static String readTextFile(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreen.class));
    }
}
