package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.ForecastPagerAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.HomeWeatherFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.FamousCity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.WeatherNewsSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.utility.SharedPreference;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start and the home screen's weather (issue 5), from MainActivity as the start joins it,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Rule
    public final TestRule zone = Host.keepsZone();

    /** The activities a test started and has not closed; closed after it. */
    static final List<ActivityController<MainActivity>> open = new ArrayList<>();

    @After
    public void closeAll() {
        while (!open.isEmpty()) {
            close(open.get(0));
        }
    }

    static ActivityController<MainActivity> build() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        open.add(controller);
        return controller;
    }

    /** Launches MainActivity and runs the looper until the page on show has its weather. */
    static ActivityController<MainActivity> launch() throws Exception {
        Host.server();
        ActivityController<MainActivity> controller = build().setup();
        assertTrue(Host.runUntil(() -> !AppStart.text(controller.get(), R.id.tvTemperature).isEmpty(), 30000));
        Host.settle();
        return controller;
    }

    static void close(ActivityController<MainActivity> controller) {
        open.remove(controller);
        controller.pause().stop().destroy();
        Host.run(200);
    }

    /** Runs the main looper's clock on by exactly ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    static HomeWeatherFragment fragment(MainActivity activity) {
        ViewPager pager = pager(activity);
        return (HomeWeatherFragment) ((ForecastPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    static WeatherEntity cached(String id) {
        return ApplicationModules.getInstants().getWeatherData(app(), id);
    }

    /** Makes the stored forecast of a place as old as the given number of minutes. */
    static void age(String id, int minutes) {
        WeatherEntity entity = cached(id);
        entity.setUpdatedTime(System.currentTimeMillis() - minutes * 60000L);
        ApplicationModules.getInstants().saveWeatherData(app(), id, entity);
    }

    static long celsius(double fahrenheit) {
        return Math.round(AppUtils.fahrenheitToCelsius(fahrenheit));
    }

    /** The clock at the place: now there, or a minute ago. */
    static void assertTimeAt(String zone, String shown) {
        ZonedDateTime there = ZonedDateTime.now(ZoneId.of(zone));
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        assertTrue(shown, shown.equals(there.format(hhmm)) || shown.equals(there.minusMinutes(1).format(hhmm)));
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The MaterialDialog on show with this title or content, or null. */
    static MaterialDialog shown(int text) {
        String wanted = app().getString(text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing()
                    && (wanted.equals(((MaterialDialog) dialog).getTitleView().getText().toString())
                    || wanted.equals(((MaterialDialog) dialog).getContentView().getText().toString()))) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Job 1: the splash ends on the first tick, the pager shows the current place first, then the
     * saved one, with the page indicator and the page's place as the title; from the second start on
     * the overlay-permission dialog, and after two cancels a later start turns the news off.
     */
    @Test
    public void startShowsPlacesAndOverlayPrompt() throws Exception {
        Host.server();
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        ActivityController<MainActivity> controller = build().setup();
        MainActivity activity = controller.get();
        Host.run(100);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertTrue(Host.runUntil(() -> !AppStart.text(activity, R.id.tvTemperature).isEmpty(), 30000));
        Host.run(1000);

        ForecastPagerAdapter adapter = (ForecastPagerAdapter) pager(activity).getAdapter();
        assertEquals(3, adapter.getAddressCount()); // London (current), Paris, the ad page
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("London,United Kingdom", title(activity));
        assertTrue(activity.findViewById(R.id.indicatorHome).getWidth() > 0);
        assertNull(shown(R.string.lbl_today_weather_news));

        pager(activity).setCurrentItem(2);
        assertTrue(Host.runUntil(() -> "Paris, France".equals(title(activity))
                && !AppStart.text(activity, R.id.tvTemperature).isEmpty(), 30000));
        close(controller);

        for (int start = 2; start <= 3; start++) {
            controller = launch();
            MaterialDialog overlay = shown(R.string.lbl_today_weather_news);
            assertNotNull("start " + start, overlay);
            overlay.getActionButton(DialogAction.NEGATIVE).performClick();
            Host.run(300);
            assertTrue(WeatherNewsSettings.isWeatherNewsEnabled(app()));
            close(controller);
        }
        launch();
        assertNull(shown(R.string.lbl_today_weather_news));
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app()));
    }

    /**
     * Job 2: a place's weather, every value, the 24-hour strip with its line chart and the 7-day
     * strip with its bar chart, as the stand-in server sent it; a second page for a second place,
     * with its own forecast kept apart.
     */
    @Test
    public void placeWeather() throws Exception {
        // The device is where its current location is.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        MainActivity activity = launch().get();
        WeatherEntity weather = cached("CURRENT_ADDRESS");
        assertEquals("Europe/London", weather.getTimezone());
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        View page = Host.page(activity);

        assertEquals(String.valueOf(celsius(now.getTemperature())), text(page, R.id.tvTemperature));
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertEquals(String.valueOf(celsius(today.getTemperatureMax())), text(page, R.id.tvMaxTemperature));
        assertEquals(String.valueOf(celsius(today.getTemperatureMin())), text(page, R.id.tvMinTemperature));
        assertEquals(now.getSummary(), text(page, R.id.tvSummary));
        assertEquals(AppUtils.getWeatherIconRes(now.getIcon()),
                shadowOf(((ImageView) page.findViewById(R.id.ivWeatherHome)).getDrawable()).getCreatedFromResId());
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(page, R.id.tvHumidity));
        assertEquals(Math.round(now.getCloudCover() * 100) + "%", text(page, R.id.tvCloudCover));
        assertEquals(String.valueOf(celsius(now.getDewPoint())), text(page, R.id.tvDewPoint));
        assertEquals(String.valueOf(celsius(now.getApparentTemperature())), text(page, R.id.tvWillHome));
        String chance = (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%";
        assertTrue(text(page, R.id.tv_rain_probability).endsWith(chance));
        assertTrue(text(page, R.id.tv_chance_of_rain).endsWith(chance));
        assertEquals(Math.round(now.getWindSpeed() * 1.609344) + " " + app().getString(R.string.distance_km)
                + ", " + AppUtils.getWindDirection(now.getWindBearing(), app()), text(page, R.id.tvWind));
        assertEquals(new DecimalFormat("#0.######").format(now.getPrecipIntensity() * 25.4)
                + " " + app().getString(R.string.unit_mm), text(page, R.id.tvPrecipitation));
        assertEquals(Math.round(now.getPressure()) + " " + app().getString(R.string.unit_mbar), text(page, R.id.tvPressure));
        assertEquals(AppUtils.getUvIndexText(app(), now.getUvIndex()), text(page, R.id.tv_uv_index));
        assertEquals(AppUtils.getMoonPhaseName(Double.parseDouble(today.getMoonPhase()), app()), text(page, R.id.tv_moon_phases));
        int offset = (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        assertEquals(DateFormatter.formatPattern(today.getSunriseTime() * 1000L, offset, "HH:mm"), text(page, R.id.tvSunrise));
        assertEquals(DateFormatter.formatPattern(today.getSunsetTime() * 1000L, offset, "HH:mm"), text(page, R.id.tvSunset));
        assertFalse(text(page, R.id.tvDate).isEmpty());

        RecyclerView hours = page.findViewById(R.id.rvHour);
        assertEquals(24, hours.getAdapter().getItemCount());
        assertEquals(24, hours.getChildCount());
        assertEquals(hours.getWidth(), 24 * hours.getChildAt(0).getWidth());
        long firstHour = celsius(weather.getHourly().getData().get(0).getTemperature());
        assertTrue(Host.texts(hours.getChildAt(0)).contains(" | " + firstHour + " | "));
        LineChart chart = page.findViewById(R.id.line_chart_hourly);
        assertEquals(24, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(firstHour, (long) chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals(8, bars.getAdapter().getItemCount());
        // Today's bar shows the max and min the page shows.
        assertEquals(text(page, R.id.tvMaxTemperature) + "\u1d52 | " + text(page, R.id.tvMinTemperature) + "\u1d52",
                Host.texts(bars.getChildAt(0)));

        // The minute tick moves the clock at the place on.
        ((TextView) page.findViewById(R.id.tvHour)).setText("");
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.run(200);
        assertFalse(text(page, R.id.tvHour).isEmpty());

        pager(activity).setCurrentItem(2);
        assertTrue(Host.runUntil(() -> cached("Paris, France") != null, 30000));
        Host.run(500);
        WeatherEntity paris = cached("Paris, France");
        assertEquals("Europe/Paris", paris.getTimezone());
        assertEquals("Paris, France", title(activity));
        page = fragment(activity).getView();
        assertEquals(String.valueOf(celsius(paris.getCurrently().getTemperature())), text(page, R.id.tvTemperature));
        assertTimeAt("Europe/Paris", text(page, R.id.tvHour));
        assertEquals("Europe/London", cached("CURRENT_ADDRESS").getTimezone());
    }

    /**
     * Job 2: with the current location off, the first page is the first saved place, and its date,
     * time and sun times are the place's, not the device's.
     */
    @Test
    public void firstSavedPlaceShowsItsOwnTime() throws Exception {
        // The phone is in a zone where the date is not Tokyo's.
        TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).getHour() < 19 ? "Etc/GMT+12" : "Etc/GMT-14"));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app());
        Preference.saveAddress(app(), place("Tokyo, Japan", 35.6762, 139.6503));
        MainActivity activity = launch().get();
        assertEquals("Tokyo, Japan", title(activity));
        WeatherEntity tokyo = cached("Tokyo, Japan");
        View page = fragment(activity).getView();
        assertTimeAt("Asia/Tokyo", text(page, R.id.tvHour));
        assertEquals(DateFormatter.formatPattern(tokyo.getDaily().getData().get(0).getSunriseTime() * 1000L,
                9 * 3600000, "HH:mm"), text(page, R.id.tvSunrise));

        // After the minute tick, the date line is still the date at the place.
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.run(200);
        String date = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
        assertTrue(text(page, R.id.tvDate), text(page, R.id.tvDate).endsWith(date));
    }

    /**
     * Job 2: with the current location off and no place saved, the one page is the ad page, and it
     * shows as such once the network reports back.
     */
    @Test
    public void onlyTheAdPage() throws Exception {
        Host.server();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app());
        MainActivity activity = build().setup().get();
        Host.run(1000);
        assertEquals(1, pager(activity).getAdapter().getCount());
        View page = Host.page(activity);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(300);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_home_weather).getVisibility());
    }

    /**
     * Job 2: pull to refresh fetches again once the forecast is over 15 minutes old; offline, the
     * toast network_not_found and the plain background.
     */
    @Test
    public void pullToRefreshAndOffline() throws Exception {
        MainActivity activity = launch().get();
        age("CURRENT_ADDRESS", 16);
        long aged = cached("CURRENT_ADDRESS").getUpdatedTime();
        int requests = Host.server().requests;
        fragment(activity).onRefresh();
        assertTrue(Host.runUntil(() -> cached("CURRENT_ADDRESS").getUpdatedTime() > aged, 10000));
        assertEquals(requests + 1, Host.server().requests);

        age("CURRENT_ADDRESS", 16);
        goOffline();
        ShadowToast.reset();
        fragment(activity).onRefresh();
        Host.run(500);
        assertEquals(app().getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bg1,
                shadowOf(((ImageView) activity.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
        assertEquals(requests + 1, Host.server().requests);
    }

    /** Job 3: the "currently" and "weather detail" dialogs from the home page. */
    @Test
    public void detailDialogs() throws Exception {
        MainActivity activity = launch().get();
        WeatherEntity weather = cached("CURRENT_ADDRESS");
        View page = Host.page(activity);

        page.findViewById(R.id.tv_detail_currently).performClick();
        Host.run(300);
        Dialog currently = latestDialog();
        assertNotNull(currently);
        View root = currently.getWindow().getDecorView();
        assertEquals(String.valueOf(celsius(weather.getCurrently().getTemperature())), text(root, R.id.tvTemperature));
        assertEquals(weather.getCurrently().getSummary(), text(root, R.id.tvSummary));
        for (int id : new int[]{R.id.tvMaxTemperature, R.id.tvMinTemperature, R.id.tvWind, R.id.tv_rain_probability}) {
            assertEquals(text(page, id), text(root, id));
        }
        root.findViewById(R.id.iv_close_dialog).performClick();
        Host.run(300);
        assertFalse(currently.isShowing());

        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        Host.run(300);
        Dialog detail = latestDialog();
        assertNotNull(detail);
        root = detail.getWindow().getDecorView();
        for (int id : new int[]{R.id.tvHumidity, R.id.tv_chance_of_rain, R.id.tvPrecipitation, R.id.tvWillHome,
                R.id.tvDewPoint, R.id.tvCloudCover, R.id.tv_uv_index, R.id.tvPressure, R.id.tvSunrise,
                R.id.tvSunset, R.id.tv_moon_phases}) {
            assertEquals(text(page, id), text(root, id));
        }
    }

    /** Job 4: the first start seeds the famous cities from the asset and stores the more-apps answer. */
    @Test
    public void firstStartSeedsCitiesAndMoreApps() throws Exception {
        assertTrue(ApplicationModules.getInstants().getFamousCities(app()).isEmpty());
        launch();
        FamousCity[] asset = new Gson().fromJson(AppUtils.readTextFile(app(), "Famous_Cities"), FamousCity[].class);
        List<FamousCity> seeded = ApplicationModules.getInstants().getFamousCities(app());
        assertEquals(asset.length, seeded.size());
        // The IP location (London) put the United Kingdom's cities first.
        assertEquals("United Kingdom", seeded.get(0).country_name);
        assertTrue(seeded.get(0).selected);
        assertEquals("developer?id=Weather+Apps", SharedPreference.getString(app(), "MORE_APPS_INFO", ""));
    }

    /**
     * Job 5: back with nothing stacked asks with the exit dialog; "never show again" makes the next
     * back finish straight away.
     */
    @Test
    public void backExitDialogAndNeverShowAgain() throws Exception {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        Host.run(300);
        Dialog exit = latestDialog();
        assertTrue(exit instanceof AlertDialog);
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).performClick();
        ((AlertDialog) exit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(300);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Host.run(300);
        assertTrue(activity.isFinishing());
        assertFalse(exit.isShowing());
    }

    /** Job 5: the pro prompt on the third start and every fifth after, until declined. */
    @Test
    public void proPromptThirdStartThenEveryFifth() throws Exception {
        for (int start = 1; start <= 13; start++) {
            ActivityController<MainActivity> controller = launch();
            MaterialDialog prompt = shown(R.string.lbl_get_pro_version_title);
            assertEquals("start " + start, start == 3 || start == 8, prompt != null);
            if (start == 3) {
                prompt.getActionButton(DialogAction.NEUTRAL).performClick();
            } else if (start == 8) {
                prompt.getActionButton(DialogAction.NEGATIVE).performClick();
            }
            Host.run(200);
            close(controller);
        }
    }

    /** Rule: the unit conversions against their reference values. */
    @Test
    public void unitConversions() {
        assertEquals(20, AppUtils.fahrenheitToCelsius(68), 1e-9);
        assertEquals(-40, AppUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(212, AppUtils.celsiusToFahrenheit(100), 1e-9);
        assertEquals(16.09344, AppUtils.toKmh(10), 1e-9);
        assertEquals(4.4704, AppUtils.toMs(10), 1e-9);
        assertEquals(8.68976, AppUtils.toKnots(10), 1e-5);
        assertEquals(88, AppUtils.toFts(60), 1e-9);
        assertEquals(760, AppUtils.hpaToMmHg(1013.25), 0.01);
        assertEquals(29.92, AppUtils.hpaToInHg(1013.25), 0.01);
        assertEquals(25.4, AppUtils.toMillimetres(1), 1e-9);
        assertEquals("N", AppUtils.getWindDirection(355, app()));
        assertEquals("E", AppUtils.getWindDirection(100, app()));
        assertEquals("SW", AppUtils.getWindDirection(225, app()));
        assertEquals(app().getResources().getStringArray(R.array.moon_phases)[4], AppUtils.getMoonPhaseName(0.5, app()));
        assertEquals(app().getResources().getStringArray(R.array.moon_phases)[0], AppUtils.getMoonPhaseName(0.97, app()));
        assertEquals("5 (" + app().getString(R.string.uv_moderate) + ")", AppUtils.getUvIndexText(app(), 5.8));
    }

    /**
     * Rule: a stored forecast is reused while fresh: a pull within 15 minutes and a page shown within
     * 30 minutes fetch nothing; a page shown after 30 minutes fetches.
     */
    @Test
    public void cacheFreshness() throws Exception {
        ActivityController<MainActivity> controller = launch();
        long loaded = cached("CURRENT_ADDRESS").getUpdatedTime();
        age("CURRENT_ADDRESS", 14);
        long aged = cached("CURRENT_ADDRESS").getUpdatedTime();
        int requests = Host.server().requests;
        fragment(controller.get()).onRefresh();
        Host.run(1000);
        assertEquals(requests, Host.server().requests);
        assertEquals(aged, cached("CURRENT_ADDRESS").getUpdatedTime());
        close(controller);

        age("CURRENT_ADDRESS", 29);
        aged = cached("CURRENT_ADDRESS").getUpdatedTime();
        controller = launch();
        assertEquals(aged, cached("CURRENT_ADDRESS").getUpdatedTime());
        close(controller);

        age("CURRENT_ADDRESS", 31);
        launch();
        assertTrue(Host.runUntil(() -> cached("CURRENT_ADDRESS").getUpdatedTime() >= loaded, 10000));
    }

    /**
     * Rule: a forecast request that gets no answer ends after 10 s (the loading dialog goes, a late
     * answer is dropped), and a refresh while one is in flight sends no second request.
     */
    @Test
    public void fetchTimeoutAndInFlight() throws Exception {
        MainActivity activity = launch().get();
        String forecast = new Gson().toJson(cached("CURRENT_ADDRESS"));
        LinkedBlockingQueue<Socket> held = new LinkedBlockingQueue<>();
        String base = System.getProperty("weather.api.base");
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException e) {
                    // closed
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty("weather.api.base", "http://127.0.0.1:" + silent.getLocalPort());

            age("CURRENT_ADDRESS", 16);
            long aged = cached("CURRENT_ADDRESS").getUpdatedTime();
            fragment(activity).onRefresh();
            assertTrue(Host.runUntil(() -> held.size() == 1, 3000));
            assertNotNull(shown(R.string.alert_loading_data));
            assertTrue(Host.runUntil(() -> shown(R.string.alert_loading_data) == null, 10500));
            Socket late = held.peek();
            byte[] body = forecast.getBytes("UTF-8");
            late.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\n"
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
            late.getOutputStream().write(body);
            late.close();
            Host.run(1000);
            assertEquals(aged, cached("CURRENT_ADDRESS").getUpdatedTime());

            fragment(activity).onRefresh();
            assertTrue(Host.runUntil(() -> held.size() == 2, 3000));
            fragment(activity).onRefresh();
            Host.run(500);
            assertEquals(2, held.size());
        } finally {
            System.setProperty("weather.api.base", base);
            for (Socket socket : held) socket.close();
        }
    }

    /**
     * Rule: the splash ends on the first tick when there is no interstitial; an interstitial still
     * loading keeps the loading screen (back does nothing) until 7 s, the splash picture going at 2 s.
     */
    @Test
    public void splashEnd() throws Exception {
        Host.server();
        ActivityController<MainActivity> controller = build().create();
        MainActivity activity = controller.get();
        // The stand-in's open-app interstitial reports no fill; one still loading stands in its place.
        while (activity.interstitialAd != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_splash).getVisibility());
        activity.interstitialAd = new InterstitialAd(activity);
        controller.start().postCreate(null).resume().visible();
        // The detecting dialog goes when the stand-in's IP location comes back, in real time
        // (Volley's threads); the looper's clock stays where it is.
        for (int i = 0; i < 500 && latestDialog() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        idle(1800);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_splash).getVisibility());
        activity.onBackPressed();
        idle(300);
        assertNull(latestDialog());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
        idle(4800);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
        idle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
    }

    /**
     * Rule: back closes an open drawer, pops a stacked page (the pager back with the last one), and
     * otherwise asks; Yes finishes.
     */
    @Test
    public void exitBranches() throws Exception {
        MainActivity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Host.run(500);
        activity.onBackPressed();
        // The drawer slides shut frame by frame (computeScroll is what each drawn frame calls).
        assertTrue(Host.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 2000));
        assertNull(latestDialog());

        Host.page(activity).findViewById(R.id.llMoreDay).performClick();
        Host.run(500);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // A second page over the first: back leaves the first on show, the drawer still locked.
        Host.page(activity).findViewById(R.id.llMoreHour).performClick();
        Host.run(500);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        Host.run(500);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        activity.onBackPressed();
        Host.run(500);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(View.VISIBLE, pager(activity).getVisibility());
        assertEquals("London,United Kingdom", title(activity));
        assertNull(latestDialog());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Host.run(300);
        AlertDialog exit = (AlertDialog) latestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(activity.isFinishing());
        idle(100);
        assertTrue(activity.isFinishing());
    }
}
