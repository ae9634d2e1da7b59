/*
 * Robolectric tests that drive MainActivity's navigation drawer and unit settings dialog by
 * clicks, then check saved preferences, started activities and services, scheduled alarms, widget
 * views and the text the page redraws. Each activity test begins with start(), which calls
 * Host.server(), builds the activity, waits for a temperature and then empties Robolectric's
 * queues of started activities and services. That way each later next() or started() sees only
 * what the test's own taps caused. tap() clicks a view found inside the drawer and runs the looper
 * 600 ms, so work posted by the click has run before the asserts.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.MyLocationActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Precipitation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Pressure;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.WeatherNewsSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.RadarActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.ServiceLockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormats;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide.AppWidgetsGuideActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The drawer (jobs 1 and 2) and the unit settings dialog (job 3), from MainActivity as the start
 * joins them, against the stand-in server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Set by each start(), so a test can pause and resume the same activity that start() built.
     */
    static ActivityController<MainActivity> controller;

    /**
     * Fails the test if no temperature is shown within 30000 ms, then runs the looper another 1000
     * ms before the queues are emptied.
     */
    static MainActivity start() throws Exception {
        Host.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(Host.runUntil(() -> !AppStart.text(activity, R.id.tvTemperature).isEmpty(), 30000));
        Host.run(1000);
        while (next() != null) ;
        while (shadowOf(app()).getNextStartedService() != null) ;
        // Both queues are now empty, so a test's first next() or started() reports only intents
        // that its own taps fired.
        return activity;
    }

    /**
     * The context that the preference helpers and the shadow queues are read through.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Pops one started activity intent, or returns null when none is left, so a test reads intents
     * in the order its taps fired them.
     */
    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A view of the drawer (the home screen has an llLocation of its own). */
    static View drawer(MainActivity activity, int id) {
        // Searching only inside navigation_drawer makes an id resolve to the drawer's view even
        // when the page has a view with the same id.
        return activity.findViewById(R.id.navigation_drawer).findViewById(id);
    }

    static void tap(MainActivity activity, int id) {
        drawer(activity, id).performClick();
        // Gives work posted by the click (dialogs, fragment transactions, redraws) time to run
        // before the caller asserts.
        Host.run(600);
    }

    /**
     * Throws ClassCastException if the id is not a ToggleButton.
     */
    static boolean checked(MainActivity activity, int id) {
        return ((ToggleButton) drawer(activity, id)).isChecked();
    }

    /**
     * Returns "" when the page has no such view or it is not a TextView, because AppStart.text
     * checks instanceof, and instanceof is false for null.
     */
    static String page(MainActivity activity, int id) {
        return AppStart.text(activity, id);
    }

    /** Whether a service of that class was started since the last call. */
    static boolean started(Class<?> service) {
        // Drains the whole service queue and reports whether any entry matched, so a second call
        // right after returns false; unitSettingsDoneSavesAndRedraws calls it once just to clear
        // the queue.
        boolean found = false;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(service.getName());
        }
        return found;
    }

    /** Taps row `row` of the list in the MaterialDialog on top. */
    static void pick(int row) {
        // The latest dialog must be a MaterialDialog, or the cast throws.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Measured and laid out by hand because findViewHolderForAdapterPosition returns null for
        // rows that have not been laid out, and the click below would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.run(300);
    }

    static View unitDialog(MainActivity activity) {
        tap(activity, R.id.ll_unit_settings);
        // Throws NullPointerException if the tap did not add a fragment tagged "dialog".
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Job 1: each drawer item opens what it names. */
    @Test
    public void drawerItemsOpenWhatTheyName() throws Exception {
        // An app that takes shared text, so the share chooser has a target.
        ComponentName sharer = new ComponentName("com.facebook.katana", "com.facebook.Share");
        // Registers an app that accepts ACTION_SEND with text/plain, so the share chooser has at
        // least one target.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(sharer, filter);
        MainActivity activity = start();

        tap(activity, R.id.llShare);
        Intent share = next();
        // Share fires a chooser whose wrapped send intent carries the store link as its text.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.live.weather.forecast.bestweatherwidget",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        tap(activity, R.id.llRate);
        assertEquals("market://details?id=com.live.weather.forecast.bestweatherwidget", next().getDataString());

        tap(activity, R.id.llfeedback);
        // Feedback also goes through a chooser; the wrapped intent is a mailto to
        // WeatherAdHolder.feedbackEmail.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + WeatherAdHolder.feedbackEmail, mail.getDataString());
        // Checked with startsWith, so the subject may carry more after the string resource.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.feedback_mail_sub_str)));
        assertEquals(activity.getString(R.string.feedback_hint_str), mail.getStringExtra(Intent.EXTRA_TEXT));

        tap(activity, R.id.ll_report_problem);
        mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + WeatherAdHolder.feedbackEmail, mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.report_incorrect_st)));
        assertEquals(activity.getString(R.string.report_hint_str), mail.getStringExtra(Intent.EXTRA_TEXT));

        // The page the more-apps host gave at the start.
        tap(activity, R.id.llMoreApp);
        assertEquals("market://developer?id=Weather+Apps", next().getDataString());

        // This build is the free one, so the full version is offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_get_full_version).getVisibility());
        tap(activity, R.id.ll_get_full_version);
        assertEquals("market://details?id=com.live.weather.forecast.bestweatherwidget.pro", next().getDataString());

        tap(activity, R.id.llWeatherRadar);
        Intent radar = next();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The radar screen gets the page title as ADDRESS_NAME.
        assertEquals(((TextView) activity.findViewById(R.id.tvTitle)).getText().toString(), radar.getStringExtra("ADDRESS_NAME"));

        tap(activity, R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class.getName(), next().getComponent().getClassName());

        tap(activity, R.id.ll_unit_settings);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Back closes the dialog, and the 300 ms run lets it go before the next tap.
        activity.onBackPressed();
        Host.run(300);

        tap(activity, R.id.llLocation);
        assertEquals(MyLocationActivity.class.getName(), next().getComponent().getClassName());

        ViewPager pager = activity.findViewById(R.id.pager);
        // Moved to page 0 first so that llHome switching to page 1 can be seen.
        pager.setCurrentItem(0);
        tap(activity, R.id.llHome);
        assertEquals(1, pager.getCurrentItem());
    }

    /** Job 2: each toggle saves its setting and applies it. */
    @Test
    public void drawerTogglesSaveAndApply() throws Exception {
        MainActivity activity = start();
        // Read before any toggle, while the widget below still shows C, so this number is in
        // Celsius.
        double celsius = Double.parseDouble(page(activity, R.id.tvTemperature));
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // A 4x2 widget created through the shadow, so a toggle's update can be read back from its
        // views.
        int widget = shadowOf(widgets).createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        TextView widgetUnit = shadowOf(widgets).getViewFor(widget).findViewById(R.id.tv_widget_temp_unit);
        assertEquals("C", widgetUnit.getText().toString());

        tap(activity, R.id.tg_notifi_ongoing);
        // Ongoing notification is stored as a boolean, and turning it on starts
        // NotificationService.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", activity));
        assertTrue(started(NotificationService.class));

        tap(activity, R.id.tgTemperature);
        // Fahrenheit is stored as the string "true"; the page converts within 1.5 degrees to allow
        // rounding, e.g. 20 °C is checked against 68 °F.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", activity));
        assertEquals("F", page(activity, R.id.tvTypeTemperature));
        assertEquals(celsius * 9 / 5 + 32, Double.parseDouble(page(activity, R.id.tvTemperature)), 1.5);
        // Looked up again so the assert reads the widget after the toggle's update.
        widgetUnit = shadowOf(widgets).getViewFor(widget).findViewById(R.id.tv_widget_temp_unit);
        assertEquals("F", widgetUnit.getText().toString());
        assertTrue(started(NotificationService.class));

        tap(activity, R.id.tg_time_format_menu);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", activity));
        assertTrue(page(activity, R.id.tvHourType).matches("(?i)AM|PM"));
        RecyclerView hours = Host.page(activity).findViewById(R.id.rvHour);
        // After the 12 h switch, the hourly list's width must still equal 24 times the first
        // cell's width.
        assertEquals(hours.getWidth(), 24 * hours.getChildAt(0).getWidth());
        assertTrue(started(NotificationService.class));

        tap(activity, R.id.tg_alarm);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", activity));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(AlarmManager.class);
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();
        // At least three alarms after weather notifications go on; the exact count is not pinned.
        assertTrue(scheduled >= 3);

        tap(activity, R.id.tg_hide_bg);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", activity));
        ImageView background = activity.findViewById(R.id.ivHome);
        assertEquals(R.drawable.nobg, shadowOf(background.getDrawable()).getCreatedFromResId());

        // The lock screen asks for the overlay permission first and turns on once it is granted.
        ShadowSettings.setCanDrawOverlays(false);
        tap(activity, R.id.tg_lock_screen);
        Intent ask = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(PreferenceHelper.isLockScreenEnable(activity));
        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED, yet the setting turns on once overlays are allowed, so
        // the test expects the activity to check the permission itself rather than the result
        // code.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Host.run(300);
        assertTrue(PreferenceHelper.isLockScreenEnable(activity));
        assertTrue(checked(activity, R.id.tg_lock_screen));
        assertTrue(started(ServiceLockScreen.class));

        // Daily weather news starts on; turning it off asks first (see turningOffAsksToConfirm).
        assertTrue(checked(activity, R.id.tg_daily_weather_news));
    }

    /** Job 3: the unit dialog's choices are saved on Done and every view redraws in them. */
    @Test
    public void unitSettingsDoneSavesAndRedraws() throws Exception {
        MainActivity activity = start();
        // The drawer saves the ongoing notification as a boolean; Done reads it as text.
        tap(activity, R.id.tg_notifi_ongoing);
        started(NotificationService.class);
        View dialog = unitDialog(activity);
        assertEquals("°C", ((TextView) dialog.findViewById(R.id.tg_temperature)).getText().toString());
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.tg_time_format).performClick();
        dialog.findViewById(R.id.rl_date_format).performClick();
        // The date list has one row more than PATTERNS, with the patterns after a leading row, so
        // row 6 is PATTERNS[5].
        assertEquals(DateFormats.PATTERNS.length + 1, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
        pick(6); // PATTERNS[5]
        dialog.findViewById(R.id.rl_distance_format).performClick();
        // Row 2 of [mph, km/h, m/s, knots, ft/s] is m/s.
        pick(2);
        dialog.findViewById(R.id.rl_pressure_format).performClick();
        // Row 1 of [mmHg, inHg, hPa, mbar] is inHg, and below, row 1 of [mm, in] is in.
        pick(1);
        dialog.findViewById(R.id.rl_precipitation_format).performClick();
        pick(1);
        assertEquals("m/s", ((TextView) dialog.findViewById(R.id.tv_distance_format)).getText().toString());
        assertEquals("inHg", ((TextView) dialog.findViewById(R.id.tv_pressure_format)).getText().toString());
        assertEquals("in", ((TextView) dialog.findViewById(R.id.tv_precipitation_format)).getText().toString());
        // Nothing is saved before Done.
        assertEquals("Kmh", SharedPreference.getString(activity, "WIND_SPEED_UNIT", "Kmh"));

        // Done closes the dialog fragment and only then writes every choice.
        dialog.findViewById(R.id.btn_done).performClick();
        Host.run(600);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", activity));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", activity));
        assertEquals(DateFormats.PATTERNS[5], SharedPreference.getString(activity, "DATE_FORMAT", ""));
        // The wind unit is stored as the code "Ms", while the dialog and the page show "m/s".
        assertEquals("Ms", SharedPreference.getString(activity, "WIND_SPEED_UNIT", ""));
        assertEquals("inHg", SharedPreference.getString(activity, "PRESSURE_UNIT", ""));
        assertEquals("in", SharedPreference.getString(activity, "PRECIPITATION_UNIT", ""));

        // The home page, the drawer and the ongoing notification follow.
        assertEquals("F", page(activity, R.id.tvTypeTemperature));
        assertTrue(page(activity, R.id.tvHourType).matches("(?i)AM|PM"));
        // The wind text is a whole number, the unit, then a comma and more text after it.
        assertTrue(page(activity, R.id.tvWind), page(activity, R.id.tvWind).matches("\\d+ m/s, .+"));
        assertTrue(page(activity, R.id.tvPressure).matches("\\d+ inHg"));
        assertTrue(page(activity, R.id.tvPrecipitation).endsWith(" in"));
        // PATTERNS[5] is expected to render as four, two and two digits joined by dashes.
        assertTrue(page(activity, R.id.tvDate).matches(".*\\d{4}-\\d{2}-\\d{2}.*"));
        // The drawer's own toggles follow the dialog's choices.
        assertTrue(checked(activity, R.id.tgTemperature));
        assertTrue(checked(activity, R.id.tg_time_format_menu));
        assertTrue(started(NotificationService.class));
    }

    /** Each wind speed unit as the page writes it, and the unit lists the settings dialog offers. */
    @Test
    public void unitConversionsAndLabels() {
        Application context = app();
        // 10 mph in each unit, rounded to whole numbers: 16.09 gives 16 km/h, 4.47 gives 4 m/s,
        // 8.69 gives 9 knots and 14.67 gives 15 ft/s.
        String[][] wind = {{"Mph", "10 mph"}, {"Kmh", "16 km/h"}, {"Ms", "4 m/s"}, {"Knot", "9 knots"}, {"Fts", "15 ft/s"}};
        for (String[] unit : wind) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", unit[0]);
            assertEquals(unit[1], AppUtils.formatWindSpeed(context, 10));
        }
        // These orders are what pick()'s row numbers index in the unit dialog test.
        assertEquals("[mph, km/h, m/s, knots, ft/s]", WindSpeed.getList(context).toString());
        assertEquals("[mmHg, inHg, hPa, mbar]", Pressure.getList(context).toString());
        assertEquals("[mm, in]", Precipitation.getList(context).toString());
    }

    /** A setting saved in one form reads the same in the other, and unset keys read as off. */
    @Test
    public void settingsRoundTripThroughPreferenceHelper() {
        Application context = app();
        // Unset, a boolean key reads false and a string key reads "".
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
        assertEquals("", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        // Both forms share one store: a saved boolean reads back as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", context));
        PreferenceHelper.saveStringSPR("KEY_LOCK_SCREEN", "true", context);
        assertTrue(PreferenceHelper.isLockScreenEnable(context));
        PreferenceHelper.saveStringSPR("KEY_LOCK_SCREEN", "false", context);
        // A string "false" reads as false through getBooleanSPR.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // KEY_CURRENT_LOCATION reads true while unset, unlike the other keys, and the radar type
        // defaults to "WIND".
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        assertEquals("WIND", PreferenceHelper.getRadarType(context));
        PreferenceHelper.setRadarType(context, "WAVES");
        assertEquals("WAVES", PreferenceHelper.getRadarType(context));
    }

    /** Turning the lock screen or the daily news off asks first: Keep leaves it on, Turn off turns it off. */
    @Test
    public void turningOffAsksToConfirm() throws Exception {
        // Overlays allowed up front, so the first tap turns the lock screen on without asking.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        tap(activity, R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.isLockScreenEnable(activity));

        tap(activity, R.id.tg_lock_screen);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_off_lock_screen), shadowOf(ask).getMessage().toString());
        // The negative button of the AlertDialog keeps the lock screen on, and the toggle stays
        // checked.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(300);
        assertTrue(checked(activity, R.id.tg_lock_screen));
        assertTrue(PreferenceHelper.isLockScreenEnable(activity));

        tap(activity, R.id.tg_lock_screen);
        // The positive button turns it off and unchecks the toggle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertFalse(checked(activity, R.id.tg_lock_screen));
        assertFalse(PreferenceHelper.isLockScreenEnable(activity));

        tap(activity, R.id.tg_daily_weather_news);
        MaterialDialog news = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lbl_confirm_turn_off_weather_news), news.getContentView().getText().toString());
        // The news toggle confirms through a MaterialDialog instead; its negative action keeps
        // news on.
        news.getActionButton(DialogAction.NEGATIVE).performClick();
        Host.run(300);
        assertTrue(checked(activity, R.id.tg_daily_weather_news));
        assertTrue(WeatherNewsSettings.isWeatherNewsEnabled(activity));

        tap(activity, R.id.tg_daily_weather_news);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.run(300);
        assertFalse(checked(activity, R.id.tg_daily_weather_news));
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(activity));

        // Turning it on again needs no confirmation.
        tap(activity, R.id.tg_daily_weather_news);
        assertTrue(WeatherNewsSettings.isWeatherNewsEnabled(activity));
    }

    /** Coming back to the drawer re-reads the toggles without rescheduling anything. */
    @Test
    public void resumeResyncsTogglesWithoutSideEffects() throws Exception {
        MainActivity activity = start();
        // Both settings are turned on through the drawer first, so their toggles start checked.
        tap(activity, R.id.tg_alarm);
        tap(activity, R.id.tg_hide_bg);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(AlarmManager.class);
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();
        // Stored while away (as the lock screen's own switch does).
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", activity);
        PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, activity);
        controller.pause().resume();
        Host.run(300);
        assertFalse(checked(activity, R.id.tg_alarm));
        assertFalse(checked(activity, R.id.tg_hide_bg));
        // The alarm count is unchanged, so re-reading the toggles on resume neither cancels nor
        // schedules alarms.
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
    }
}
