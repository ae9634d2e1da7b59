package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.SettingActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.UrlBuilder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.WidgetService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProviderTrans;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_4x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_5x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_5x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetProvider_5x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.WidgetStateHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.base.BaseWidgetProvider;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.WidgetDailyService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.WidgetHourlyService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x2;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x3;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x4;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The 16 home-screen widgets as a launcher drives them: Robolectric's AppWidgetManager binds them
 * and applies what they send, the framework's update broadcast and the widgets' own buttons (their
 * PendingIntents, clicked on the applied views) drive them, WidgetService does the queued refreshes
 * and the lists come from their RemoteViewsServices; the stand-in server answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetsTest.CapturingJobScheduler.class, WidgetsTest.PartialUpdates.class})
public class WidgetsTest {

    static final Class<?>[] PROVIDERS = {
            WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x3.class,
            WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class,
            WidgetProviderTrans.class, WidgetProvider_4x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    static final String LONDON = "London, United Kingdom";
    static final String PARIS = "Paris, France";
    static final String BERLIN = "Berlin, Germany";
    /** Far from the stand-in's cities: its forecast comes in the zone Etc/GMT-12. */
    static final String SUVA = "Suva, Fiji";

    /** Keeps the work given to WidgetService (Robolectric's JobScheduler keeps only the job). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /**
     * The framework's partial update, which Robolectric's AppWidgetManager lacks: the actions join
     * the widget's last views, which the launcher rebuilds it from, and the view on show.
     */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            Object widget = ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(appWidgetId);
            RemoteViews last = ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (last != null) {
                last.mergeRemoteViews(views);
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    Application app;
    AppWidgetManager manager;
    int delivered;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Robolectric hands an explicit broadcast also to every receiver whose filter takes its
        // action, so an APPWIDGET_UPDATE for one provider would reach all 16; the framework hands
        // it to the named provider only. So the providers come off Robolectric's list and
        // deliver() hands each what is sent to it, as the framework does.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof AppWidgetProvider) {
                app.unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        delivered = shadowOf(app).getBroadcastIntents().size();
        CapturingJobScheduler.work.clear();
        // The widget state lives in static fields, which outlast a test.
        WidgetStateHelper.pendingAddressIds.clear();
        WidgetStateHelper.hourlyNextWidgetIds.clear();
        WidgetStateHelper.dailyNextWidgetIds.clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(WidgetStateHelper.class, "loadingStates")).clear();
        // The widgets show the saved places only.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }

    // ---------------------------------------------------------------- jobs

    /**
     * Job 1, for each of the 16: no place, no data, cached weather, stale weather. The place lies
     * across the date line from the phone, so the place's time and date are not the phone's.
     */
    @Test
    public void eachProviderDrawsItsPlaceCachedWeather() throws Exception {
        TimeZone phone = TimeZone.getDefault();
        org.joda.time.DateTimeZone jodaPhone = org.joda.time.DateTimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forID("Etc/GMT+12"));
            drawEachProvider();
        } finally {
            TimeZone.setDefault(phone);
            org.joda.time.DateTimeZone.setDefault(jodaPhone);
        }
    }

    private void drawEachProvider() throws Exception {
        String device = TimeZone.getDefault().getID();
        int[] ids = new int[PROVIDERS.length];
        for (int k = 0; k < PROVIDERS.length; k++) {
            long drawn = System.currentTimeMillis();
            ids[k] = add(PROVIDERS[k]);
            List<String> shown = tokens(view(ids[k]));
            String name = PROVIDERS[k].getSimpleName();
            assertTrue(name + " placeholder: " + shown, shown.contains("--")
                    || shown.contains(app.getString(R.string.lbl_location_not_found)));
            assertTrue(name + " device clock: " + shown, showsClock(shown, device, drawn));
        }
        assertEquals(0, CapturingJobScheduler.work.size());

        Address suva = save(SUVA, -18.14, 178.44);
        for (int k = 0; k < PROVIDERS.length; k++) {
            update(ids[k]);
            List<String> shown = tokens(view(ids[k]));
            assertTrue(PROVIDERS[k].getSimpleName() + " without data: " + shown, shown.contains("--"));
            assertEquals(PROVIDERS[k].getSimpleName() + " fetches", k + 1, CapturingJobScheduler.work.size());
        }
        CapturingJobScheduler.work.clear();

        WeatherEntity weather = cache(suva, 0, 0);
        assertEquals("Etc/GMT-12", weather.getTimezone());
        for (int k = 0; k < PROVIDERS.length; k++) {
            String name = PROVIDERS[k].getSimpleName();
            // WidgetProviderTrans shows the phone's time and date, by design.
            boolean trans = PROVIDERS[k] == WidgetProviderTrans.class;
            long drawn = System.currentTimeMillis();
            update(ids[k]);
            View v = view(ids[k]);
            List<String> shown = tokens(v);
            assertTrue(name + " place: " + shown, shown.contains(SUVA));
            assertFalse(name + " placeholder: " + shown, shown.contains(app.getString(R.string.lbl_location_not_found)));
            // A range shows a number on each side of its slash.
            int slash = shown.indexOf("/");
            assertTrue(name + " range: " + shown, slash < 0 || shown.get(slash - 1).matches("-?\\d+") && shown.get(slash + 1).matches("-?\\d+"));
            assertTrue(name + " clock: " + shown, showsClock(shown, trans ? device : weather.getTimezone(), drawn));
            String date = trans ? format("EEE MMM d", device).format(drawn) : format("EEE, MMM d", weather.getTimezone()).format(drawn);
            assertTrue(name + " date " + date + ": " + shown, String.join(" ", shown).contains(date));
            assertTrue(name + " summary: " + shown, shown.contains(weather.getCurrently().getSummary()));
            assertTrue(name + " temperature: " + shown, shown.contains(celsius(weather.getCurrently().getTemperature())));
            assertTrue(name + " icon", images(v).contains(AppUtils.getWeatherIconRes(weather.getCurrently().getIcon())));
            TextView humidity = v.findViewById(R.id.tv_humidity) != null ? v.findViewById(R.id.tv_humidity) : v.findViewById(R.id.tv_widget_humidity);
            if (humidity != null) {
                assertEquals(name + " humidity", Math.round(weather.getCurrently().getHumidity() * 100) + "%", humidity.getText().toString());
            }
            TextView max = v.findViewById(R.id.tv_temp_max) != null ? v.findViewById(R.id.tv_temp_max) : v.findViewById(R.id.tv_widget_temperature_max);
            // (WidgetProviderTrans draws no range: its layout's range row is its placeholder's, hidden here.)
            if (max != null && max.getText().length() > 0 && !trans) {
                assertEquals(name + " max", celsius(today(weather).getTemperatureMax()), max.getText().toString());
            }
            body(v).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(name + " tap", SettingActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(name + " tap", SUVA, started.getStringExtra("KEY_LOCATION_WIDGET"));
        }
        assertEquals(0, CapturingJobScheduler.work.size());

        cache(suva, 31 * 60_000L, 0);
        for (int k = 0; k < PROVIDERS.length; k++) {
            update(ids[k]);
            assertEquals(PROVIDERS[k].getSimpleName() + " refreshes stale data", k + 1, CapturingJobScheduler.work.size());
            assertEquals(SUVA, CapturingJobScheduler.work.get(k).getStringExtra("ADDRESS_ID"));
        }
    }

    /**
     * Job 2: offline the toast; online the spinner, WidgetService fetches each queued place and
     * every widget shows its place's new weather.
     */
    @Test
    public void refreshFetchesAndRedrawsEveryWidget() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cache(save(LONDON, 51.5074, -0.1278), 2 * 3600_000L, 212);
        save(PARIS, 48.8566, 2.3522);
        int a = add(WidgetProvider_4x2.class);
        int b = add(WidgetProvider_5x1.class);
        int c = add(WidgetTransparentProvider_5x4.class);
        click(b, R.id.iv_next_widget);
        assertTrue(tokens(view(a)).contains("100"));
        click(a, R.id.iv_refresh_widget);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        CapturingJobScheduler.work.clear();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(a, R.id.iv_refresh_widget);
        click(b, R.id.iv_refresh_widget);
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_refresh_widget).getVisibility());
        assertEquals(Arrays.asList(LONDON, PARIS), workPlaces());

        runService();
        // The stand-in's temperature moves with the clock, so the fetched one is near the server's now.
        double london = ApplicationModules.getInstants().getWeatherData(app, LONDON).getCurrently().getTemperature();
        double paris = ApplicationModules.getInstants().getWeatherData(app, PARIS).getCurrently().getTemperature();
        assertEquals(forecast(51.5074, -0.1278, 0).getCurrently().getTemperature(), london, 0.5);
        assertEquals(forecast(48.8566, 2.3522, 0).getCurrently().getTemperature(), paris, 0.5);
        assertTrue(tokens(view(a)).contains(celsius(london)));
        assertTrue(tokens(view(c)).contains(celsius(london)));
        assertTrue(tokens(view(b)).contains(PARIS));
        assertTrue(tokens(view(b)).contains(celsius(paris)));
        for (int id : new int[]{a, b}) {
            assertEquals(View.GONE, view(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
            assertEquals(View.VISIBLE, view(id).findViewById(R.id.iv_refresh_widget).getVisibility());
        }
    }

    /** Job 3: the arrows step through the places per widget, hidden with a single place. */
    @Test
    public void arrowsStepThroughPlacesPerWidget() throws Exception {
        cache(save(LONDON, 51.5074, -0.1278), 0, 0);
        int a = add(WidgetProvider_5x2.class);
        int b = add(WidgetProvider_5x2.class);
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_next_widget).getVisibility());
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_previous_widget).getVisibility());

        cache(save(PARIS, 48.8566, 2.3522), 0, 0);
        update(a, b);
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.iv_next_widget).getVisibility());
        click(a, R.id.iv_next_widget);
        assertTrue(tokens(view(a)).contains(PARIS));
        assertTrue(tokens(view(b)).contains(LONDON));

        update(a, b);
        assertTrue(tokens(view(a)).contains(PARIS));
        click(a, R.id.iv_previous_widget);
        assertTrue(tokens(view(a)).contains(LONDON));
    }

    /** Job 4: a tap opens the app, through SettingActivity, at the widget's place. */
    @Test
    public void tapOpensTheAppAtTheWidgetPlace() throws Exception {
        save(LONDON, 51.5074, -0.1278);
        cache(save(PARIS, 48.8566, 2.3522), 0, 0);
        int a = add(WidgetProvider_4x2.class);
        click(a, R.id.iv_next_widget);

        body(view(a)).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(SettingActivity.class, tap).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        assertTrue(title.getText().toString(), Host.runUntil(() -> PARIS.equals(title.getText().toString())
                && !AppStart.text(activity, R.id.tvTemperature).isEmpty(), 30000));
        Host.run(1000);
        assertEquals(PARIS, title.getText().toString());
    }

    /** Job 5: the hourly list, five hours a page, a tap shows the next five; the daily list. */
    @Test
    public void hourlyAndDailyListsPageOnTap() throws Exception {
        WeatherEntity weather = cache(save(LONDON, 51.5074, -0.1278), 0, 0);
        int a = add(WidgetProvider_4x4.class);
        ListView hourlyList = view(a).findViewById(R.id.widget_hourly_list);
        RemoteViewsService.RemoteViewsFactory hourly = factory(WidgetHourlyService.class, a);
        show(hourlyList, hourly);
        assertEquals(hours(weather, 0), rows(hourlyList));

        hourlyList.performItemClick(hourlyList.getChildAt(2), 2, hourlyList.getItemIdAtPosition(2));
        settle(300);
        // What the host does when told by notifyAppWidgetViewDataChanged.
        hourly.onDataSetChanged();
        show(hourlyList, hourly);
        assertEquals(hours(weather, 5), rows(hourlyList));

        ListView dailyList = view(a).findViewById(R.id.widget_daily_list);
        show(dailyList, factory(WidgetDailyService.class, a));
        List<String> days = new ArrayList<>();
        SimpleDateFormat weekday = format("EEE", weather.getTimezone());
        for (int i = 0; i < 5; i++) {
            DataDay day = weather.getDaily().getData().get(i);
            days.add(weekday.format(day.getTime() * 1000L) + " | " + rowCelsius(day.getTemperatureMax()) + " | " + rowCelsius(day.getTemperatureMin()));
        }
        assertEquals(days, rows(dailyList));

        // A forecast of four days, fewer than a page reads, fills the list from its first day.
        weather.getDaily().getData().subList(4, weather.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(app, LONDON, weather);
        show(dailyList, factory(WidgetDailyService.class, a));
        assertEquals(days.subList(0, 3), rows(dailyList).subList(0, 3));
    }

    /**
     * Job 6: the clock receiver the app registers at its start redraws the widgets each minute; the
     * current location's widget then shows the phone's time, here after a change of time zone.
     */
    @Test
    public void clockTickRedrawsTheWidgets() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address here = new Address(LONDON, false);
        here.isCurrentAddress = true;
        here.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        PreferenceHelper.saveObjectSPR(here, "KEY_OBJECT_ADDRESS", app);
        cache(here, 0, 0);
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            long drawn = System.currentTimeMillis();
            int a = add(WidgetProvider_4x1.class);
            assertTrue(tokens(view(a)).toString(), showsClock(tokens(view(a)), "America/New_York", drawn));

            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            drawn = System.currentTimeMillis();
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            settle(300);
            assertTrue(tokens(view(a)).toString(), showsClock(tokens(view(a)), "Asia/Tokyo", drawn));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---------------------------------------------------------------- rules

    /** The layout variant follows the height the launcher reports for the widget's row count. */
    @Test
    public void layoutFollowsTheWidgetHeight() throws Exception {
        cache(save(LONDON, 51.5074, -0.1278), 0, 0);
        int a = add(WidgetProvider_4x2.class);
        assertEquals(R.layout.view_widget_4x2, layout(a));
        int[][] heightsAndLayouts = {{200, R.layout.view_widget_4x2_hl}, {230, R.layout.view_widget_4x2_s8},
                {300, R.layout.view_widget_4x2_note8}, {150, R.layout.view_widget_4x2}};
        for (int[] h : heightsAndLayouts) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h[0] - 20);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h[0]);
            manager.updateAppWidgetOptions(a, options);
            settle(300);
            assertEquals("height " + h[0], h[1], layout(a));
            assertTrue(tokens(view(a)).contains(LONDON));
        }
    }

    /** Next from the last place gives the first, previous from the first the last; a removed place's widget keeps to the list. */
    @Test
    public void placesWrapAround() throws Exception {
        cache(save(LONDON, 51.5074, -0.1278), 0, 0);
        cache(save(PARIS, 48.8566, 2.3522), 0, 0);
        cache(save(BERLIN, 52.52, 13.405), 0, 0);
        int a = add(WidgetProvider_4x3.class);
        click(a, R.id.iv_previous_widget);
        assertTrue(tokens(view(a)).contains(BERLIN));
        click(a, R.id.iv_next_widget);
        assertTrue(tokens(view(a)).contains(LONDON));
        click(a, R.id.iv_previous_widget);

        Preference.removeAddressInDB(app, BERLIN);
        update(a);
        assertTrue(tokens(view(a)).contains(PARIS));
        click(a, R.id.iv_next_widget);
        assertTrue(tokens(view(a)).contains(LONDON));
    }

    /** Cached weather is refreshed once 30 minutes old; a refresh of newer data fetches nothing. */
    @Test
    public void weatherIsStaleAfterThirtyMinutes() throws Exception {
        Address london = save(LONDON, 51.5074, -0.1278);
        cache(london, 29 * 60_000L, 212);
        int a = add(WidgetProvider_5x1.class);
        assertEquals(0, CapturingJobScheduler.work.size());

        cache(london, 30 * 60_000L, 212);
        update(a);
        assertEquals(Arrays.asList(LONDON), workPlaces());
        int requests = Host.server().requests;
        runService();
        assertEquals(requests + 1, Host.server().requests);
        assertFalse(tokens(view(a)).contains("100"));

        click(a, R.id.iv_refresh_widget);
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        runService();
        settle(3500);
        assertEquals(requests + 1, Host.server().requests);
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }

    /** A forecast so old that no hour of it is this one is fetched anew, also by WidgetProviderTrans. */
    @Test
    public void forecastWithNoHourOfNowIsFetchedAnew() throws Exception {
        Address london = save(LONDON, 51.5074, -0.1278);
        long then = System.currentTimeMillis() / 1000 - 3 * 86400;
        try (InputStream in = new URL(UrlBuilder.buildHourlyForecastUrl(51.5074, -0.1278, then)).openStream()) {
            WeatherEntity old = JsonUtil.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), WeatherEntity.class);
            old.setUpdatedTime(then * 1000);
            ApplicationModules.getInstants().saveWeatherData(app, ApplicationModules.getAddressId(london), old);
        }
        int a = add(WidgetProviderTrans.class);
        assertEquals(Arrays.asList(LONDON), workPlaces());
        runService();
        assertTrue(tokens(view(a)).contains(celsius(ApplicationModules.getInstants().getWeatherData(app, LONDON).getCurrently().getTemperature())));
    }

    /**
     * The spinner a refresh shows joins what the widget shows: the launcher's copy, which it shows
     * again after a rotation, keeps the weather and the taps. One load of the place then stops the
     * spinner on every widget showing it.
     */
    @Test
    public void refreshSpinnerKeepsTheWidgetAndOneLoadStopsIt() throws Exception {
        WeatherEntity weather = cache(save(LONDON, 51.5074, -0.1278), 0, 0);
        Class<?>[] providers = PROVIDERS;
        int[] ids = new int[providers.length];
        for (int k = 0; k < providers.length; k++) {
            String name = providers[k].getSimpleName();
            ids[k] = add(providers[k]);
            click(ids[k], R.id.iv_refresh_widget);
            shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(ids[k]);
            View v = view(ids[k]);
            assertTrue(name + ": " + tokens(v), tokens(v).contains(LONDON));
            assertTrue(name + ": " + tokens(v), tokens(v).contains(celsius(weather.getCurrently().getTemperature())));
            assertTrue(name, body(v).hasOnClickListeners());
            assertEquals(name, View.VISIBLE, v.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
        // The first widget's load of the place, before the others' are run.
        assertEquals(providers.length, CapturingJobScheduler.work.size());
        CapturingJobScheduler.work.subList(1, providers.length).clear();
        runService();
        for (int k = 0; k < providers.length; k++) {
            assertEquals(providers[k].getSimpleName(), View.GONE, view(ids[k]).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
    }

    /** A failed fetch clears the spinner and marks the place, so redraws wait for the refresh button. */
    @Test
    public void failedFetchWaitsForTheRefreshButton() throws Exception {
        save(PARIS, 48.8566, 2.3522);
        int a = add(WidgetProvider_5x3.class);
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String base = System.getProperty("weather.api.base");
        try {
            System.setProperty("weather.api.base", "http://127.0.0.1:" + closedPort);
            runService();
        } finally {
            System.setProperty("weather.api.base", base);
        }
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        update(a);
        assertEquals(0, CapturingJobScheduler.work.size());
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());

        click(a, R.id.iv_refresh_widget);
        assertEquals(Arrays.asList(PARIS), workPlaces());
        runService();
        assertTrue(tokens(view(a)).contains(PARIS));
        assertTrue(tokens(view(a)).contains(celsius(ApplicationModules.getInstants().getWeatherData(app, PARIS).getCurrently().getTemperature())));
        assertEquals(View.GONE, view(a).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }

    // ---------------------------------------------------------------- the launcher and the framework

    /** A widget of the provider on the home screen: bound, then sent the framework's first update. */
    int add(Class<?> provider) {
        @SuppressWarnings("unchecked")
        int id = shadowOf(manager).createWidget((Class<? extends AppWidgetProvider>) provider, R.layout.view_widget_empty);
        settle(300);
        return id;
    }

    View view(int widgetId) {
        return shadowOf(manager).getViewFor(widgetId);
    }

    int layout(int widgetId) {
        return (Integer) view(widgetId).getTag(Resources.getSystem().getIdentifier("widget_frame", "id", "android"));
    }

    /** The framework's periodic update broadcast to the widgets' providers. */
    void update(int... widgetIds) {
        for (int id : widgetIds) {
            Class<?> provider = shadowOf(manager).getAppWidgetProviderFor(id).getClass();
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(app, provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        }
        settle(300);
    }

    /** A tap on a view of the widget: the launcher sends the PendingIntent the widget set on it. */
    void click(int widgetId, int viewId) {
        assertTrue(view(widgetId).findViewById(viewId).performClick());
        settle(300);
    }

    /** The widget's body, which opens the app. */
    static View body(View widget) {
        View body = widget.findViewById(R.id.ll_widget);
        return body != null && body.hasOnClickListeners() ? body : widget.findViewById(R.id.rl_widget);
    }

    /** Hands each broadcast the app sent to a provider to a new instance of it, as the framework does. */
    void deliver() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (delivered < sent.size()) {
            Intent intent = sent.get(delivered++);
            try {
                Class<?> receiver = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
                if (receiver != null && BaseWidgetProvider.class.isAssignableFrom(receiver)) {
                    ((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for ms, delivering the broadcasts. */
    void settle(long ms) {
        Host.runUntil(() -> {
            deliver();
            return false;
        }, ms);
    }

    List<String> workPlaces() {
        List<String> places = new ArrayList<>();
        for (Intent work : CapturingJobScheduler.work) {
            places.add(work.getStringExtra("ADDRESS_ID"));
        }
        return places;
    }

    /**
     * Runs the queued work as JobScheduler does: one WidgetService, created on the main thread,
     * handles the work items in turn on a thread of its own while the main looper turns.
     */
    void runService() throws Exception {
        WidgetService service = Robolectric.setupService(WidgetService.class);
        Method handle = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        List<Intent> queue = new ArrayList<>(CapturingJobScheduler.work);
        CapturingJobScheduler.work.clear();
        Thread worker = new Thread(() -> {
            for (Intent work : queue) {
                try {
                    handle.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        worker.start();
        assertTrue(Host.runUntil(() -> {
            deliver();
            return !worker.isAlive();
        }, 60000));
        service.onDestroy();
        settle(1500);
    }

    RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int widgetId) {
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    /**
     * Puts the factory's rows in the list, as the host's adapter does, and lays the list out.
     * (Robolectric drops the host's adapter when it reapplies a widget's views.)
     */
    void show(ListView list, RemoteViewsService.RemoteViewsFactory factory) {
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews views = factory.getViewAt(position);
                views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return views.apply(app, parent);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", tokens(list.getChildAt(i))));
        }
        return rows;
    }

    // ---------------------------------------------------------------- places, weather, expectations

    Address save(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.saveAddress(app, address);
        return address;
    }

    /** Caches the stand-in's forecast for the place, ageMs old, its temperature set when given. */
    WeatherEntity cache(Address address, long ageMs, double temperatureF) throws Exception {
        Location at = address.getGeometry().getLocation();
        WeatherEntity weather = forecast(at.getLat(), at.getLng(), temperatureF);
        weather.setUpdatedTime(System.currentTimeMillis() - ageMs);
        ApplicationModules.getInstants().saveWeatherData(app, ApplicationModules.getAddressId(address), weather);
        return weather;
    }

    static WeatherEntity forecast(double lat, double lng, double temperatureF) throws Exception {
        try (InputStream in = new URL(UrlBuilder.buildForecastUrl(lat, lng)).openStream()) {
            JsonObject json = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            if (temperatureF != 0) {
                json.getAsJsonObject("currently").addProperty("temperature", temperatureF);
            }
            return JsonUtil.fromJson(json.toString(), WeatherEntity.class);
        }
    }

    static DataDay today(WeatherEntity weather) {
        return weather.getDaily().getData().get(0);
    }

    /** The five rows of the hourly page starting at hour from. */
    static List<String> hours(WeatherEntity weather, int from) {
        SimpleDateFormat time = format("HH:mm", weather.getTimezone());
        List<String> rows = new ArrayList<>();
        for (int i = from; i < from + 5; i++) {
            DataHour hour = (DataHour) weather.getHourly().getData().get(i);
            rows.add(time.format(hour.getTime() * 1000L) + " | " + rowCelsius(hour.getTemperature()));
        }
        return rows;
    }

    /** °F as the widgets show it in °C: rounded, converted, rounded. */
    static String celsius(double fahrenheit) {
        return String.valueOf(Math.round((Math.round(fahrenheit) - 32) * 5 / 9.0));
    }

    /** °F as the list rows show it in °C: converted, rounded. */
    static String rowCelsius(double fahrenheit) {
        return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
    }

    /** Whether the texts hold the time in the zone, as of drawn or (a minute having turned) now. */
    static boolean showsClock(List<String> shown, String zone, long drawn) {
        SimpleDateFormat clock = format("HH:mm", zone);
        return shown.contains(clock.format(drawn)) || shown.contains(clock.format(System.currentTimeMillis()));
    }

    static String date(String zone) {
        return format("MMM d", zone).format(System.currentTimeMillis());
    }

    static SimpleDateFormat format(String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    /** The texts on show (views and their parents visible), trimmed, in order. */
    static List<String> tokens(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The drawable resources of the images on show. */
    static List<Integer> images(View view) {
        List<Integer> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            try {
                out.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
            } catch (RuntimeException notFromResource) {
                // a bitmap set in code
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(images(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
