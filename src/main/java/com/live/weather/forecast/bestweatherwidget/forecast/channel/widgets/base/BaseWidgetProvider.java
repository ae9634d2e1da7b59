/*
 * Base home-screen widget provider for the weather widgets, leaving the row count, rendering and
 * service class to subclasses. When a widget is resized it stores the new maximum height under a
 * key for its row count, and the compact, normal and large mode checks later compare that stored
 * height with fixed thresholds. onUpdate loads the address count and unit settings, then renders
 * each widget id. onReceive handles custom actions that buildActionIntent packs into broadcasts
 * back to the same provider class: next or previous address, refresh, and the hourly or daily
 * page. A refresh finds the widget's address with findAddress, marks it as loading and starts
 * WidgetService.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.WidgetService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetAddressNavigator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.WidgetDailyService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Created in onReceive the first time an action arrives while it is still null, and reused
     * after that.
     */
    protected WidgetAddressNavigator widgetNavigator;

    /**
     * Default values that refreshUnitSettings replaces from the user's settings at the start of
     * each onUpdate.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Set to the size of the saved address list at the start of each onUpdate.
     */
    protected int addressCount = 0;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // The platform reports these option sizes in dp, so the thresholds below are dp values.
        int maxWidth = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count has its own preference key and threshold: 100, 224, 345 and 468 for one
        // to four rows, the same values isNormalMode uses. For example, a two-row widget resized
        // to 230 stores 230 and sets the large-resolution flag. Any other row count stores nothing
        // and leaves the flag unchanged.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);

            if (maxHeight >= 100) {
                WidgetStateHelper.setLargeResolution(context, true);
            } else {
                WidgetStateHelper.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetStateHelper.setLargeResolution(context, true);
            } else {
                WidgetStateHelper.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetStateHelper.setLargeResolution(context, true);
            } else {
                WidgetStateHelper.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetStateHelper.setLargeResolution(context, true);
            } else {
                WidgetStateHelper.setLargeResolution(context, false);
            }
        }

        // Runs after the height and flag are stored, so widgets redrawn here see the new values.
        AppUtils.refreshWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");
    }

    /**
     * Uses lower thresholds than isNormalMode: 89, 198, 308 and 417 for one to four rows. For one
     * and two rows, a device model starting with the given prefix counts as compact at any height.
     * The preference default of 1 means a widget that was never resized is not compact, and row
     * counts outside 1 to 4 give false.
     */
    protected boolean isCompactMode(Context context) {
        boolean isCompact = false;
        String model = Build.MODEL;

        if (getRowCount() == 1) {
            isCompact = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89
                    || model.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            isCompact = (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198
                    || model.startsWith("SM-G950F"));
        } else if (getRowCount() == 3) {
            isCompact = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308;
        } else if (getRowCount() == 4) {
            isCompact = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417;
        }

        return isCompact;
    }

    /**
     * Every branch assigns the result, so the initial true is never returned, and row counts
     * outside 1 to 4 give false. For example, a three-row widget stored at 345 is normal, but one
     * stored at 344 is not.
     */
    protected boolean isNormalMode(Context context) {
        boolean isNormal = true;

        if (getRowCount() == 1) {
            isNormal = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100;
        } else if (getRowCount() == 2) {
            isNormal = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224;
        } else if (getRowCount() == 3) {
            isNormal = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345;
        } else if (getRowCount() == 4) {
            isNormal = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468;
        } else {
            isNormal = false;
        }

        return isNormal;
    }

    /**
     * The thresholds rise from compact to normal to large for each row count. Any height that
     * passes this check also passes the other two: a one-row widget at 130 passes all three, while
     * one at 110 passes only compact and normal.
     */
    protected boolean isLargeMode(Context context) {
        boolean isLarge = true;

        if (getRowCount() == 1) {
            isLarge = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125;
        } else if (getRowCount() == 2) {
            isLarge = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270;
        } else if (getRowCount() == 3) {
            isLarge = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415;
        } else if (getRowCount() == 4) {
            isLarge = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560;
        } else {
            isLarge = false;
        }

        return isLarge;
    }

    /**
     * The short day name comes from AppUtils.formatTime and the date from DateFormatter in the
     * app's zone. The day is added in front only when the formatted date does not already begin
     * with it, so it never appears twice.
     */
    protected String getDateLabel(Context context, String pattern) {
        StringBuilder label = new StringBuilder();
        String day = AppUtils.formatTime(System.currentTimeMillis(), pattern, "EEE");
        String formattedDate = DateFormatter.formatDateInZone(context, System.currentTimeMillis(), pattern);

        if (!formattedDate.startsWith(day)) {
            label.append(day).append(", ");
        }
        label.append(formattedDate);

        return label.toString().trim();
    }

    /**
     * Called from the refresh action right after the loading state is set, so the widget can show
     * it.
     */
    public abstract void updateWidget(Context context, int appWidgetId);

    /**
     * Called once for each widget id from onUpdate. An exception thrown here is caught there.
     */
    public abstract void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Passed to the address navigator when it moves a widget to the next or previous address.
     */
    public abstract Class getServiceClass();

    /**
     * The unit comes from the WIND_SPEED_UNIT preference, with km/h as the default. The speed is
     * converted, rounded to a whole number and followed by the unit label. Any stored value that
     * matches none of the four names falls to the last branch: the speed is rounded as given, with
     * no conversion, and shown with the mile label, so 12.6 becomes 13 followed by that label.
     */
    protected String formatWindSpeed(Context context, double wind) {
        StringBuilder s = new StringBuilder();
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            s.append(String.valueOf(Math.round(AppUtils.toKmh(wind)))).append(" ").append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            s.append(String.valueOf(Math.round(AppUtils.toMs(wind)))).append(" ").append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            s.append(String.valueOf(Math.round(AppUtils.toKnots(wind)))).append(" ").append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            s.append(String.valueOf(Math.round(AppUtils.toFts(wind)))).append(" ").append(context.getString(R.string.distance_fts));
        } else {
            s.append(String.valueOf(Math.round(wind))).append(" ").append(context.getString(R.string.distance_mi));
        }
        return s.toString().trim();
    }

    /**
     * The icon is first chosen from the condition code. A description that contains "Humid",
     * matched with case, replaces it with the humidity drawable.
     */
    protected int getIconResource(String description, String code) {
        int iconResource = AppUtils.getWeatherIconRes(code);

        if (description.contains("Humid")) {
            iconResource = R.drawable.humidity;
        }

        return iconResource;
    }

    /**
     * Chooses the branch in every size method of this class. Only values 1 to 4 have thresholds.
     */
    public abstract int getRowCount();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();

        // Done before rendering so subclasses draw with the current time format and temperature
        // unit.
        refreshUnitSettings(context);

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);

            // Each widget is wrapped on its own, so one failing render does not stop the ones
            // after it.
            try {
                updateWidgetView(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate and the other
        // callbacks. The custom handling below runs only for intents that carry extras.
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();

            // An empty action means the intent is ignored. The widget id stays -1 when the extra
            // is absent.
            String action = "";
            int appWidgetId = -1;

            if (extras.containsKey("com.live.weather.forecast.bestweatherwidgetWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.live.weather.forecast.bestweatherwidgetWIDGET_ACTION", ""));
            }

            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                if (widgetNavigator == null) {
                    widgetNavigator = new WidgetAddressNavigator();
                }

                // The actions are checked in separate blocks. Each action string equals at most
                // one of the constants, so only one block runs.
                if (action.equals("com.live.weather.forecast.bestweatherwidgetWIDGET_NEXT")) {
                    widgetNavigator.showNextAddress(context, appWidgetId, getServiceClass());
                }

                if (action.equals("com.live.weather.forecast.bestweatherwidgetWIDGET_PREVIOUS")) {
                    widgetNavigator.showPreviousAddress(context, appWidgetId, getServiceClass());
                }

                if (action.equals("com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH")) {
                    // Without a network connection the user gets a toast and nothing else changes.
                    if (!UtilsLib.isNetworkConnect(context)) {
                        UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                        return;
                    }

                    String addressId = WidgetStateHelper.getWidgetAddressId(context, appWidgetId);

                    // Any pending entry for this address is cleared before a new refresh starts.
                    if(WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                        WidgetStateHelper.pendingAddressIds.remove(addressId);
                    }

                    DebugLog.loge("address_id: " + addressId);
                    Address address = findAddress(context, addressId);

                    // The loading state is recorded before the service starts and the widget is
                    // redrawn, so the widget shows it while data loads. Nothing happens when no
                    // address matches.
                    if (null != address && UtilsLib.isNetworkConnect(context)) {
                        WidgetStateHelper.setLoadingState(appWidgetId, addressId);
                        startRefreshService(context, address);
                        updateWidget(context, appWidgetId);
                    }
                }

                // These two action strings have a dot before WIDGET, unlike the ones above, so
                // callers of buildActionIntent must pass exactly these strings. The widget id goes
                // into a shared set before the page is redrawn.
                if (action.equals("com.live.weather.forecast.bestweatherwidget.WIDGET_HOURLY_NEXT")) {
                    WidgetStateHelper.hourlyNextWidgetIds.add(String.valueOf(appWidgetId));
                    AppUtils.refreshWidgetPage(context, appWidgetId);
                }

                if (action.equals("com.live.weather.forecast.bestweatherwidget.WIDGET_DAILY_NEXT")) {
                    WidgetStateHelper.dailyNextWidgetIds.add(String.valueOf(appWidgetId));
                    AppUtils.refreshWidgetPage(context, appWidgetId);
                }
            }
        }
    }

    /**
     * Connects the daily and hourly lists to their RemoteViewsService classes, and both use the
     * same empty view. The intent is written into its own data URI because Intent.filterEquals
     * ignores extras. Without it, every widget's intent would compare as equal and the system
     * could reuse one list factory for all widgets.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindListAdapters(Context context, RemoteViews views, int appWidgetId) {
        Intent intentDaily = new Intent(context, WidgetDailyService.class);
        intentDaily.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentDaily.setData(Uri.parse(intentDaily.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_daily_list, intentDaily);
        views.setEmptyView(R.id.widget_daily_list, R.id.ll_widget_empty);

        Intent intentHourly = new Intent(context, WidgetHourlyService.class);
        intentHourly.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentHourly.setData(Uri.parse(intentHourly.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_hourly_list, intentHourly);
        views.setEmptyView(R.id.widget_hourly_list, R.id.ll_widget_empty);
    }

    /**
     * Reads both settings from AppUtils each time it runs, so a change in settings shows on the
     * next update.
     */
    protected void refreshUnitSettings(Context context) {
        if (AppUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (AppUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * The explicit target is the runtime subclass, so the broadcast comes back to the same
     * provider's onReceive. Request code 0 and the extras do not make PendingIntents differ, so
     * the widget id is added to the intent action, and WIDGET_NEXT for widget 42 gets its own
     * action ending in 42. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent
     * that already exists.
     */
    protected PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.live.weather.forecast.bestweatherwidgetWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The refresh key is put in as an extra, and the address is identified by
     * ApplicationModules.getAddressId. Any failure to start the service is logged, not thrown.
     */
    protected void startRefreshService(Context context, Address address) {
        try {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH", "com.live.weather.forecast.bestweatherwidgetWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
            WidgetService.start(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * "CURRENT_ADDRESS" (any case) returns the current location. Otherwise returns the first saved
     * address whose formatted address matches, ignoring case. Entries that throw are skipped.
     * Returns null when nothing matches, when addressId is null, or on any error.
     */
    protected Address findAddress(Context context, String addressId) {
        try {
            // The list is loaded before the current-location check, so a failure to load it also
            // gives null for CURRENT_ADDRESS.
            List<Address> addressList = ApplicationModules.getAddressList(context);

            if (addressId.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return ApplicationModules.getCurrentAddress(context);
            }

            for (int i = 0; i < addressList.size(); i++) {
                try {
                    // The id is compared with the formatted address, so the address ids kept for
                    // each widget are formatted address strings, apart from CURRENT_ADDRESS.
                    if (addressList.get(i).getFormatted_address().equalsIgnoreCase(addressId)) {
                        return addressList.get(i);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return null;
    }
}
