package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.NavigationDrawerFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.GetDataService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.WeatherNewsSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.LockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.ServiceLockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What comes at screen on (issue 9): the lock screen (job 1) and the daily weather news (job 4),
 * turned on as a user does and then driven as the system drives them: the services' start, the
 * SCREEN_ON and BOOT_COMPLETED broadcasts. Then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class LockScreenTest {

    @Rule
    public final TestRule zone = Host.keepsZone();

    static ActivityController<MainActivity> start() throws Exception {
        Host.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(Host.runUntil(() -> !AppStart.text(activity, R.id.tvTemperature).isEmpty(), 30000));
        Host.run(1000);
        return controller;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next started service of that class, skipping the others; null when none. */
    static Intent started(Class<? extends Service> service) {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Whether a stopService for that class was made since the last call. */
    static boolean stopped(Class<? extends Service> service) {
        boolean seen = false;
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) {
            seen |= i.getComponent().getClassName().equals(service.getName());
        }
        return seen;
    }

    /** The windows added over everything (the activity's own window left out). */
    static List<View> overlays() {
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (!v.getClass().getName().endsWith("DecorView")) out.add(v);
        }
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Sets the time of day as the app reads it (System.currentTimeMillis in the default zone). */
    static void clockAt(int hour, int minute) {
        long offset = Math.floorMod((hour * 60L + minute) * 60000L + 1000 - System.currentTimeMillis(), 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "Test"));
    }

    static void drag(View target, View root, float fromX, float toX) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE,
                    at[0] + fromX + (toX - fromX) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
        for (int i = 0; i < 10; i++) frame(root);
    }

    /** One display frame: Robolectric draws nothing itself, so the views' scroll animations (drag settle) step here. */
    static void frame(View root) {
        if (root.getWidth() > 0) {
            root.computeScroll();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        Host.run(16);
    }

    /** The lock screen started by a screen on, or null when none was started. */
    static View screenOn() {
        return screenOn(LockScreen.class);
    }

    static View screenOn(Class<? extends LockScreen> type) {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(100);
        Intent lock = started(LockScreen.class);
        if (lock == null) return null;
        Robolectric.buildService(type, lock).create().startCommand(0, 1);
        if (overlays().isEmpty()) return null;
        View root = overlays().get(overlays().size() - 1);
        Host.runUntil(() -> ((ViewPager) root.findViewById(R.id.viewpager_lock_screen)).getChildCount() == 2, 1000);
        return root;
    }

    /** The lock screen as it is, counting its teardowns. */
    public static class CountedLockScreen extends LockScreen {
        static int teardowns;

        @Override
        public void onDestroy() {
            teardowns++;
            super.onDestroy();
        }
    }

    static ServiceController<ServiceLockScreen> lockOn(MainActivity activity) {
        activity.findViewById(R.id.ll_lock_home).performClick();
        Host.run(600);
        assertTrue(PreferenceHelper.isLockScreenEnable(app()));
        Intent holder = started(ServiceLockScreen.class);
        assertNotNull(holder);
        return Robolectric.buildService(ServiceLockScreen.class, holder).create().startCommand(0, 1);
    }

    static int lockIcon(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId();
    }

    /** Job 1: on from the home lock button, a screen on shows the first place's weather; the bar unlocks. */
    @Test
    public void lockScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start().get();
        lockOn(activity);

        int requests = Host.server().requests;
        View root = screenOn();
        assertNotNull(root);
        assertEquals("the fresh cache is shown, nothing fetched", requests, Host.server().requests);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
        String place = weather.getAddressFormatted();
        ViewPager pages = root.findViewById(R.id.viewpager_lock_screen);
        assertEquals(2, pages.getChildCount());
        // page 1: clock, place, temperature, wind, summary, hours and the unlock bar
        String clock = text(root, R.id.tv_time_hour_lock);
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d"));
        assertEquals(place, text(root, R.id.tv_address_lock));
        assertEquals(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()))),
                text(root, R.id.tv_temperature_lock));
        assertEquals(AppUtils.formatWindSpeed(app(), weather.getCurrently().getWindSpeed()), text(root, R.id.tv_wind_speed));
        assertEquals(weather.getCurrently().getSummary(), text(root, R.id.tv_summary_lock));
        assertTrue(((RecyclerView) root.findViewById(R.id.rv_hour_weather)).getChildCount() > 0);
        // page 2: details (in the chosen unit), hours, days, share and rate
        assertEquals(place, text(root, R.id.tv_name_lock));
        assertEquals(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(weather.getCurrently().getDewPoint()))),
                text(root, R.id.tvDewPoint));
        assertTrue(((RecyclerView) root.findViewById(R.id.rv_hour_lock_details)).getChildCount() > 0);
        assertTrue(((RecyclerView) root.findViewById(R.id.rv_day_lock_details)).getChildCount() > 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_share_details_lock).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_rate_details_lock).getVisibility());

        // sliding the bar to its end closes the lock screen and leaves no window behind
        View bar = root.findViewById(R.id.iv_unlock);
        drag(bar, root, 5, bar.getWidth());
        assertTrue(overlays().toString(), overlays().isEmpty());

        // after a restart of the phone the receiver brings back the lock screen and its service
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.run(300);
        assertNotNull(started(ServiceLockScreen.class));
        assertNotNull(started(LockScreen.class));

        // the network gone just after a screen on: the cache is shown, the toast says so, the spinner stops
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(100);
        Intent lock = started(LockScreen.class);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(LockScreen.class, lock).create().startCommand(0, 1);
        root = overlays().get(overlays().size() - 1);
        assertEquals(place, text(root, R.id.tv_address_lock));
        assertEquals(app().getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
    }

    /** Job 1: swiping away or the camera button closes it; the settings dialog's Done turns it off and tells the app. */
    @Test
    public void swipeAwayAndSettings() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start().get();
        ServiceController<ServiceLockScreen> holder = lockOn(activity);
        assertEquals(R.drawable.ic_lock_home, lockIcon(activity));

        View root = screenOn();
        drag(root.findViewById(R.id.viewpager_lock_screen), root, 2, root.getWidth() - 2);
        assertTrue(overlays().toString(), overlays().isEmpty());

        // the camera button opens the app and closes the lock screen
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        root = screenOn();
        root.findViewById(R.id.iv_camera_lock).performClick();
        Host.run(300);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(overlays().toString(), overlays().isEmpty());

        root = screenOn();
        root.findViewById(R.id.iv_setting_lock).performClick();
        Host.run(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        ToggleButton lock = settings.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lock.isChecked());
        assertFalse(((ToggleButton) settings.findViewById(R.id.tg_notifi_screen_menu)).isChecked());
        lock.performClick();
        stopped(ServiceLockScreen.class);
        settings.findViewById(R.id.tvDoneLock).performClick();
        Host.run(300);
        assertFalse(settings.isShowing());
        assertFalse(PreferenceHelper.isLockScreenEnable(app()));
        assertTrue(overlays().toString(), overlays().isEmpty());
        assertTrue(stopped(ServiceLockScreen.class));
        assertEquals(R.drawable.ic_unlock_home, lockIcon(activity));
        assertFalse(((ToggleButton) activity.findViewById(R.id.tg_lock_screen)).isChecked());

        holder.destroy();
        assertNull(screenOn());
    }

    /** Job 1: without overlay permission the settings screen comes once, then the lock screen turns itself off. */
    @Test
    public void withoutOverlayPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start().get();
        lockOn(activity);
        ShadowSettings.setCanDrawOverlays(false);
        while (shadowOf(app()).getNextStartedActivity() != null) ;

        assertNull(screenOn());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(PreferenceHelper.isLockScreenEnable(app()));

        assertNull(screenOn());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(PreferenceHelper.isLockScreenEnable(app()));
        assertEquals(R.drawable.ic_unlock_home, lockIcon(activity));
        assertFalse(((ToggleButton) activity.findViewById(R.id.tg_lock_screen)).isChecked());

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(300);
        assertNull(started(LockScreen.class));
    }

    /** Job 4: the day's first screen on after 05:00 shows the first place's weather news; Got it closes it. */
    @Test
    public void weatherNews() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = start();
        controller.pause().stop();
        clockAt(7, 30);

        long updated = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS").getUpdatedTime();
        Dialog news = news();
        assertNotNull(news);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
        assertEquals("the fresh cache is shown and keeps its time", updated, weather.getUpdatedTime());
        View root = news.getWindow().getDecorView();
        assertEquals(weather.getAddressFormatted(), text(root, R.id.tv_address_name));
        assertEquals(AppUtils.formatTemperature(Math.round(AppUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()))),
                text(root, R.id.tvTemperature));
        assertEquals("C", text(root, R.id.tvTypeTemperature));
        assertEquals(weather.getCurrently().getSummary(), text(root, R.id.tvSummary));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_turn_off_feature).getVisibility());

        root.findViewById(R.id.btn_got_it).performClick();
        Host.run(300);
        assertFalse(news.isShowing());
        assertNull(news());

        // turned off from the drawer and confirmed, the next day brings none
        controller.start().resume();
        Host.run(500);
        ToggleButton toggle = controller.get().findViewById(R.id.tg_daily_weather_news);
        toggle.performClick();
        Host.run(300);
        assertTrue(toggle.isChecked());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.run(300);
        assertFalse(toggle.isChecked());
        controller.pause().stop();
        notShownToday();
        assertNull(news());
    }

    /** Job 4: App settings opens the app with its drawer, More details opens it; the hint shows on the first ten. */
    @Test
    public void weatherNewsLinks() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = start();
        controller.pause().stop();
        clockAt(7, 30);
        while (shadowOf(app()).getNextStartedActivity() != null) ;

        // the tenth showing still has the turn-off hint with its App settings link
        PreferenceHelper.setInt(app(), "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 9);
        Dialog news = news();
        assertEquals(View.VISIBLE, news.findViewById(R.id.ll_turn_off_feature).getVisibility());
        news.findViewById(R.id.tv_link_app_settings).performClick();
        Host.run(300);
        assertFalse(news.isShowing());
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("OPEN_APP_SETTINGS"));

        // the eleventh has none; More details opens the app
        notShownToday();
        news = news();
        assertEquals(View.GONE, news.findViewById(R.id.ll_turn_off_feature).getVisibility());
        news.findViewById(R.id.btn_more_details).performClick();
        Host.run(300);
        assertFalse(news.isShowing());
        Intent more = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), more.getComponent().getClassName());
        assertFalse(more.hasExtra("OPEN_APP_SETTINGS"));

        // Android hands the link's intent to the app in the background as MainActivity's launch mode
        // says: in the standard mode CLEAR_TOP finishes the running one and starts a new one with it.
        MainActivity settings;
        if (app().getPackageManager().getActivityInfo(open.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            controller.destroy();
            settings = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        } else {
            settings = controller.restart().newIntent(open).resume().get();
        }
        for (int i = 0; i < 300 && !NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            frame(settings.getWindow().getDecorView());
        }
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));

        // come this way, the drawer's toggle turns the news off at once
        settings.findViewById(R.id.tg_daily_weather_news).performClick();
        Host.run(300);
        assertFalse(((ToggleButton) settings.findViewById(R.id.tg_daily_weather_news)).isChecked());
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app()));
    }

    /** The news dialog a screen on brings, or null when GetDataService was not started. */
    static Dialog news() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(300);
        Intent intent = started(GetDataService.class);
        if (intent == null) return null;
        Robolectric.buildService(GetDataService.class, intent).create().startCommand(0, 1);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** As on the next day: the shown-date flag holds another date. */
    static void notShownToday() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("com.utilityFLAG_SHOW_WEATHER_NEWS", "01/01/2000").commit();
    }

    /**
     * Rule: before the current location's first fix, the first place is the first saved one; its
     * weather is fetched when none is cached, and a stale cache is shown and then replaced.
     */
    @Test
    public void firstPlace() throws Exception {
        Host.server();
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app());
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        Robolectric.buildService(ServiceLockScreen.class).create();

        View root = screenOn();
        assertTrue(Host.runUntil(() -> root.findViewById(R.id.tv_temperature_lock) != null
                && !text(root, R.id.tv_temperature_lock).isEmpty(), 10000));
        assertEquals("Paris, France", text(root, R.id.tv_address_lock));
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app(), "Paris, France");
        String temperature = String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(fetched.getCurrently().getTemperature())));
        assertEquals(temperature, text(root, R.id.tv_temperature_lock));
        View bar = root.findViewById(R.id.iv_unlock);
        drag(bar, root, 5, bar.getWidth());

        // a stale cache (boiling hot) is fetched anew and the shown pages take the newer forecast
        JsonObject stale = new Gson().toJsonTree(fetched).getAsJsonObject();
        stale.getAsJsonObject("currently").addProperty("temperature", 212);
        stale.addProperty("updatedTime", System.currentTimeMillis() - 16 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(app(), "Paris, France", new Gson().fromJson(stale, WeatherEntity.class));
        CountedLockScreen.teardowns = 0;
        View again = screenOn(CountedLockScreen.class);
        assertTrue(Host.runUntil(() -> System.currentTimeMillis()
                - ApplicationModules.getInstants().getWeatherData(app(), "Paris, France").getUpdatedTime() < 60000, 10000));
        Host.run(500);
        fetched = ApplicationModules.getInstants().getWeatherData(app(), "Paris, France");
        assertEquals(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(fetched.getCurrently().getTemperature()))),
                text(again, R.id.tv_temperature_lock));
        // shown twice (cache, then fetch), it still closes once on one swipe
        drag(again.findViewById(R.id.viewpager_lock_screen), again, 2, again.getWidth() - 2);
        assertTrue(overlays().toString(), overlays().isEmpty());
        assertEquals(1, CountedLockScreen.teardowns);

        // the ongoing notification and the news take the same place
        NotificationsTest.run(NotificationService.class, new Intent(app(), NotificationService.class));
        Notification ongoing = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1122);
        assertEquals("Paris, France", text(ongoing.contentView.apply(app(), new FrameLayout(app())), R.id.tv_address_second));
        clockAt(9, 0);
        Dialog news = news();
        assertEquals("Paris, France", text(news.getWindow().getDecorView(), R.id.tv_address_name));
    }

    /** Rule: a ringing or active call keeps the lock screen away; the receiver keeps the call state it read. */
    @Test
    public void callState() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app());
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildService(ServiceLockScreen.class).create();
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);

        int[] states = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE};
        boolean[] shown = {false, true, false, false, true};
        for (int i = 0; i < states.length; i++) {
            shadowOf(phone).setCallState(states[i]);
            app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Host.run(200);
            assertEquals("state " + states[i] + " at " + i, shown[i], started(LockScreen.class) != null);
        }

        // without the phone-state permission the last state read stays: a call that began then keeps it away
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(200);
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(200);
        assertNull(started(LockScreen.class));
    }

    /** Rule: the news comes at a screen on from 05:00, once a day, only when on and with overlay permission. */
    @Test
    public void newsOnceADayAfterFive() throws Exception {
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        ShadowSettings.setCanDrawOverlays(true);
        clockAt(4, 59);
        assertFalse(newsStarted());
        clockAt(5, 0);
        assertTrue(newsStarted());
        clockAt(23, 58);
        assertTrue(newsStarted());

        WeatherNewsSettings.saveShownDate(app());
        assertFalse(newsStarted());
        notShownToday();
        assertTrue(newsStarted());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(newsStarted());
        ShadowSettings.setCanDrawOverlays(true);
        WeatherNewsSettings.setWeatherNewsEnabled(app(), false);
        assertFalse(newsStarted());
    }

    static boolean newsStarted() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(200);
        return started(GetDataService.class) != null;
    }

    static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
