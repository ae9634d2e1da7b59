/*
 * Exercises saved places and the current location end to end under Robolectric. MainActivity is
 * started against Host's local server, and the activities it opens for a result are built by hand
 * from the recorded intents, with their results fed back through receiveResult. Started services
 * are taken from the application's queue by service and run explicitly, and GPS fixes are injected
 * through the shadow LocationManager. Network failures are staged by pointing the weather.api.base
 * and weather.ipfind.base system properties at a loopback port that never answers or one that
 * refuses, while idle moves the looper clock on to reach the app's timeouts. tearDown restores
 * both properties and closes those ports.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.MyLocationActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.SearchLocationActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.FamousCity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search.SearchAddress;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search.SearchAddressEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.FetchAddressIntentService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.LocationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.FamousCityStore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Places (issue 6): my locations, adding a place by search, the current location by GPS and by
 * IP, from MainActivity as the start joins them, against the stand-in server; then the rules they
 * rest on (local search matching, duplicate places, the GPS-to-IP fallback, the timeouts).
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Kept so tearDown can shut down the MainActivity that start built; it stays null in tests
     * that never call start.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Sockets opened by silentBase. They stay open for the whole test so connections to them hang,
     * and tearDown closes them.
     */
    private final List<ServerSocket> silent = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Tests point these properties at dead addresses; resetting both to the server keeps the
        // next test from inheriting a hanging or refused endpoint.
        System.setProperty("weather.api.base", Host.server().baseUrl());
        System.setProperty("weather.ipfind.base", Host.server().baseUrl());
        for (ServerSocket socket : silent) socket.close();
        if (controller != null) {
            // The activity is shut down in lifecycle order, and the 200 ms lets work it posted on
            // its way out run before the next test.
            controller.pause().stop().destroy();
            Host.run(200);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity start() throws Exception {
        Host.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Home counts as ready once the temperature text is filled in, which needs the first
        // weather load to finish; the wait allows up to 30 s.
        assertTrue(Host.runUntil(() -> !AppStart.text(main, R.id.tvTemperature).isEmpty(), 30000));
        return main;
    }

    static String title(MainActivity main) {
        return String.valueOf(((android.widget.TextView) main.findViewById(R.id.tvTitle)).getText());
    }

    static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location(lat, lng)));
        return address;
    }

    static List<String> saved() {
        List<String> names = new ArrayList<>();
        for (Address a : Preference.getAddressList(app())) names.add(a.getFormatted_address());
        return names;
    }

    /** The rows of a list on screen, laid out first so every row has its view. */
    static List<View> rows(View list) {
        // Exact specs of 1000 by 5000 pixels force a measure and layout pass, so the list creates
        // child views for its rows; only children it has laid out are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            rows.add(((android.view.ViewGroup) list).getChildAt(i));
        }
        return rows;
    }

    static List<String> texts(View list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts.add(Host.texts(row));
        return texts;
    }

    static void confirm() {
        // The latest alert dialog is the delete confirmation just opened; its positive button
        // confirms, and 300 ms lets the list and the saved places update.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    /** The next started service of that class (others started meanwhile are passed over). */
    static Intent service(Class<?> type) {
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] found = new Intent[1];
        Host.runUntil(() -> {
            // Each poll drains the started-service queue until a match turns up. Intents for other
            // classes are consumed and dropped, and the loop stops at the first match, so later
            // starts stay queued for the next call.
            for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        }, 15000);
        // runUntil's result is ignored; this assertion is what fails after 15 s, and it names the
        // service that never started.
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** An address on loopback whose port takes connections and never answers. */
    String silentBase() throws Exception {
        // Port 0 picks a free port. With a backlog of 50 and no accept call, the system still
        // completes incoming connections, so a client connects and then waits for an answer that
        // never comes.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        silent.add(socket);
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** An address on loopback where nothing listens. */
    static String closedBase() throws Exception {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Closing the socket at once frees the port, so a connection to it is refused instead of
        // hanging.
        socket.close();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /**
     * Runs the main looper's clock on by ms at once, so that a timeout is reached before any
     * real-time socket timeout of the request it guards.
     */
    static void idle(long ms) {
        // idleFor moves the main looper's clock on and runs every task that falls due, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Setting the text fires whatever listens to the search box, as typing would.
     */
    static void type(SearchLocationActivity search, String text) {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
    }

    static ListView results(SearchLocationActivity search) {
        return search.findViewById(R.id.lv_search_location);
    }

    static android.location.Location fix(double lat, double lng) {
        // Provider, accuracy, wall time and elapsed-realtime time are all set, which are the
        // fields Android's Location.isComplete checks; both times are current.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Job 1: the list, delete one, select several and delete, choose a place; home follows. */
    @Test
    public void myLocationsDeleteAndChoose() throws Exception {
        // Four places are saved before MainActivity starts, in the order the list must show them.
        for (Address a : Arrays.asList(place("Paris, France", 48.8566, 2.3522), place("Berlin, Germany", 52.52, 13.405),
                place("Tokyo, Japan", 35.6762, 139.6503), place("Sydney, Australia", -33.8688, 151.2093))) {
            Preference.saveAddress(app(), a);
        }
        MainActivity main = start();

        // Tapping the toolbar title opens My locations for a result; the activity is then built by
        // hand from the recorded intent.
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(110, opened.requestCode);
        ActivityController<MyLocationActivity> myController = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup();
        MyLocationActivity my = myController.get();
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        assertEquals(Arrays.asList("Paris, France", "Berlin, Germany", "Tokyo, Japan", "Sydney, Australia"), texts(list));

        // One place by its own delete button, after the confirm dialog.
        rows(list).get(0).findViewById(R.id.ivDelete).performClick();
        // The row's delete button only opens the dialog; nothing is removed until the dialog is
        // confirmed.
        confirm();
        assertEquals(Arrays.asList("Berlin, Germany", "Tokyo, Japan", "Sydney, Australia"), texts(list));
        assertEquals(Arrays.asList("Berlin, Germany", "Tokyo, Japan", "Sydney, Australia"), saved());

        // Several: edit, pick two rows, delete, confirm.
        my.findViewById(R.id.iv_edit_location).performClick();
        assertEquals(View.VISIBLE, my.findViewById(R.id.iv_delete_location).getVisibility());
        // In select mode a row tap selects the row instead of choosing it; rows 0 and 1 are Berlin
        // and Tokyo, which leaves Sydney.
        rows(list).get(0).performClick();
        rows(list).get(1).performClick();
        my.findViewById(R.id.iv_delete_location).performClick();
        confirm();
        assertEquals(Arrays.asList("Sydney, Australia"), texts(list));
        assertEquals(Arrays.asList("Sydney, Australia"), saved());

        // Delete with nothing selected leaves select mode; a row tap then chooses that place.
        my.findViewById(R.id.iv_delete_location).performClick();
        assertEquals(View.VISIBLE, my.findViewById(R.id.iv_edit_location).getVisibility());
        rows(list).get(0).performClick();
        assertTrue(my.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());

        // The result is handed back to main as the system would do it, with the original intent
        // and the result My locations set.
        shadowOf(main).receiveResult(opened.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        assertTrue(Host.runUntil(() -> title(main).equals("Sydney, Australia")
                && !AppStart.text(main, R.id.tvTemperature).isEmpty(), 20000));
        ViewPager pager = main.findViewById(R.id.pager);
        // The current place, Sydney and the ad page, with the wrap-round copies either side.
        assertEquals(5, pager.getAdapter().getCount());
        // Index 0 is a wrap-round copy and 1 is the current place, so 2 is Sydney.
        assertEquals(2, pager.getCurrentItem());
        myController.pause().stop().destroy();
    }

    /** Job 2: search locally, then on the server, pick a result; it is saved and listed. */
    @Test
    public void addPlaceBySearch() throws Exception {
        MainActivity main = start();
        // The location button opens My locations too; from there the add button opens the search.
        main.findViewById(R.id.llLocation).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<MyLocationActivity> myController = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup();
        MyLocationActivity my = myController.get();

        my.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult add = shadowOf(my).getNextStartedActivityForResult();
        assertEquals(SearchLocationActivity.class.getName(), add.intent.getComponent().getClassName());
        ActivityController<SearchLocationActivity> searchController = Robolectric.buildActivity(SearchLocationActivity.class, add.intent).setup();
        SearchLocationActivity search = searchController.get();

        // Local: the famous cities, matched at word starts; a trailing space changes nothing.
        type(search, "tok ");
        // Up to 5 s for the local matches to fill the list.
        assertTrue(Host.runUntil(() -> results(search).getCount() > 0, 5000));
        assertEquals(Arrays.asList("Tokyo, Japan"), texts(results(search)));
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_recent_address_searched).getVisibility());

        // No local hit: the server's geocode by address answers.
        type(search, "London Bridge");
        // Nothing matches locally, so the request goes to the server; the wait ends only when the
        // list shows exactly the server's one result.
        assertTrue(Host.runUntil(() -> texts(results(search)).equals(Arrays.asList("London, United Kingdom")), 10000));
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());

        // Picking a result saves it and closes the search with RESULT_OK; My locations shows it
        // only after that result is delivered.
        rows(results(search)).get(0).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(Arrays.asList("London, United Kingdom"), saved());

        shadowOf(my).receiveResult(add.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(Arrays.asList("London, United Kingdom"), texts(my.findViewById(R.id.rv_my_location)));
        // The first place saved can be edited.
        assertEquals(View.VISIBLE, my.findViewById(R.id.iv_edit_location).getVisibility());
        searchController.pause().stop().destroy();
        myController.pause().stop().destroy();
    }

    /** Job 3: a GPS fix becomes the current place, first on the home pager, with its weather. */
    @Test
    public void currentLocationByGps() throws Exception {
        // Both location permissions are granted and GPS is on, so MainActivity takes the GPS path
        // when it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = start();

        // The LocationService that MainActivity started is taken from the queue and started by
        // hand before the simulated fix is sent to the location manager.
        Robolectric.buildService(LocationService.class, service(LocationService.class)).create().startCommand(0, 1);
        shadowOf(manager).simulateLocation(fix(35.6895, 139.6917));
        // Robolectric's Geocoder finds nothing, so the service asks the proxy's reverse geocode.
        Robolectric.buildIntentService(FetchAddressIntentService.class, service(FetchAddressIntentService.class)).create().handleIntent();

        // The short address: the state (the stand-in gives none) and the country.
        assertTrue(Host.runUntil(() -> title(main).equals("Japan"), 20000));
        Address current = ApplicationModules.getCurrentAddress(app());
        assertEquals("Japan", current.getFormatted_address());
        assertEquals(35.6895, current.getGeometry().getLocation().getLat(), 1e-9);
        // Success is the location broadcast without a DETECT_LOCATION extra; the failure broadcast
        // carries it set to false, as the fallback test checks.
        boolean broadcast = false;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            broadcast |= "com.droidteam.weather.location.service".equals(i.getAction()) && !i.hasExtra("DETECT_LOCATION");
        }
        assertTrue(broadcast);

        ViewPager pager = main.findViewById(R.id.pager);
        // Index 1 is the current place, after the wrap-round copy at 0.
        assertEquals(1, pager.getCurrentItem());
        // The new place's weather has arrived once the saved current weather carries Tokyo's time
        // zone.
        assertTrue(Host.runUntil(() -> {
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
            return weather != null && "Asia/Tokyo".equals(weather.getTimezone());
        }, 20000));
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
        assertEquals(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()))),
                AppStart.text(main, R.id.tvTemperature));
    }

    /** Job 4: with no fix, the IP locator gives the current place; the country's cities are marked. */
    @Test
    public void currentLocationByIp() throws Exception {
        // No permission is granted here, so the current place comes from the IP locator.
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        MainActivity main = start();

        // The IP locator's name is stored as given, with no space after the comma.
        assertEquals("London,United Kingdom", title(main));
        Address current = ApplicationModules.getCurrentAddress(app());
        assertEquals(51.5074, current.getGeometry().getLocation().getLat(), 1e-9);
        // The key for the location lookup is fetched before the IP lookup and kept.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(app()).isEmpty());
        ViewPager pager = main.findViewById(R.id.pager);
        // Current place, Paris, the ad page, and the copies either side; the current place shows.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Only the famous cities in the located country are marked selected; the city name labels
        // each failing case.
        for (FamousCity city : ApplicationModules.getInstants().getFamousCities(app())) {
            assertEquals(city.address_name, city.country_name.equals("United Kingdom"), city.selected);
        }
    }

    static SearchAddressEntity found(String name, double lat, double lng) {
        // The country is left empty; only the name and position matter to these searches.
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = name;
        entity.country_name = "";
        entity.latitude = lat;
        entity.longitude = lng;
        return entity;
    }

    /** What the local search lists for a text, in order. */
    static List<String> local(String text) {
        // The answer comes through a callback, so the first list it delivers is awaited for up to
        // 5 s and returned.
        List<List<String>> out = new ArrayList<>();
        ApplicationModules.getInstants().searchLocal(app(), text, (query, matches) -> {
            List<String> names = new ArrayList<>();
            for (Address a : matches) names.add(a.getFormatted_address());
            out.add(names);
        });
        assertTrue(Host.runUntil(() -> !out.isEmpty(), 5000));
        return out.get(0);
    }

    /** Rule: the local search matches at word starts: earlier server results, then famous cities. */
    @Test
    public void localSearchMatchesAtWordStarts() throws Exception {
        // Loads the famous cities from the Famous_Cities text so the local search has them.
        FamousCityStore.saveFamousCities(app(), AppUtils.readTextFile(app(), "Famous_Cities"));
        SearchAddress twin = new SearchAddress();
        twin.key = "Twin Cities";
        twin.results = Arrays.asList(found("Minneapolis, Minnesota, United States", 44.9778, -93.265),
                found("Saint Paul, Minnesota, United States", 44.9537, -93.09));
        // blockingSubscribe waits until the save is done, so the searches below see it.
        ApplicationModules.getInstants().saveAddressSearched(app(), twin).blockingSubscribe();
        SearchAddress texas = new SearchAddress();
        texas.key = "paris tx";
        texas.results = Arrays.asList(found("Paris, Texas, United States", 33.6609, -95.5555));
        ApplicationModules.getInstants().saveAddressSearched(app(), texas).blockingSubscribe();

        // "york" matches the start of the second word of New York; "ork" starts no word and
        // matches nothing.
        assertEquals(Arrays.asList("New York, United States"), local("york"));
        assertEquals(Arrays.asList("New York, United States"), local("new y"));
        assertEquals(Arrays.asList(), local("ork"));
        assertEquals(Arrays.asList("Ho Chi Minh City, Vietnam"), local("Ho Chi"));
        // Every place a server search gave is found again by that search's text.
        List<String> twinCities = local("twin");
        // The order within one saved search is not what this checks, so it is sorted first.
        twinCities.sort(null);
        assertEquals(Arrays.asList("Minneapolis, Minnesota, United States", "Saint Paul, Minnesota, United States"), twinCities);
        // "saint" matches Saint Paul by its own name; Minneapolis, from the same search, is not
        // listed with it.
        assertEquals(Arrays.asList("Saint Paul, Minnesota, United States"), local("saint"));
        // Earlier server results come before the famous cities.
        assertEquals(Arrays.asList("Paris, Texas, United States", "Paris, France"), local("paris"));
    }

    /** Rule: My locations won't close with no place and the current location off. */
    @Test
    public void myLocationsWontCloseWithoutAnyPlace() throws Exception {
        // Built with no intent and no saved places; the current-location toggle starts out on.
        ActivityController<MyLocationActivity> myController = Robolectric.buildActivity(MyLocationActivity.class).setup();
        MyLocationActivity my = myController.get();
        ToggleButton toggle = my.findViewById(R.id.tg_current_location);
        assertTrue(toggle.isChecked());
        // With no saved place there is nothing to edit, so the edit icon is hidden.
        assertEquals(View.GONE, my.findViewById(R.id.iv_edit_location).getVisibility());

        toggle.performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app()));
        // Back is refused while home would have nothing to show: no place and the current location
        // off.
        my.onBackPressed();
        assertFalse(my.isFinishing());
        assertEquals("Add a place, or turn on the current location", ShadowToast.getTextOfLatestToast());

        toggle.performClick();
        // With the toggle on again, back closes with RESULT_OK and marks the place list as
        // changed.
        my.onBackPressed();
        assertTrue(my.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());
        assertTrue(shadowOf(my).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        myController.pause().stop().destroy();
    }

    /** Rule: a place already saved (any case) is not added again; the search closes unchanged. */
    @Test
    public void savedPlaceIsNotAddedTwice() throws Exception {
        Host.server();
        // Saved in upper case; the search below finds Tokyo, Japan among the famous cities, which
        // differs from it only in case.
        Preference.saveAddress(app(), place("TOKYO, JAPAN", 35.6762, 139.6503));
        FamousCityStore.saveFamousCities(app(), AppUtils.readTextFile(app(), "Famous_Cities"));
        ActivityController<SearchLocationActivity> searchController = Robolectric.buildActivity(SearchLocationActivity.class).setup();
        SearchLocationActivity search = searchController.get();

        type(search, "tokyo");
        assertTrue(Host.runUntil(() -> results(search).getCount() > 0, 5000));
        rows(results(search)).get(0).performClick();
        assertTrue(search.isFinishing());
        // RESULT_CANCELED and an unchanged list show that the case-insensitive duplicate was
        // caught and nothing was added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals(Arrays.asList("TOKYO, JAPAN"), saved());
        searchController.pause().stop().destroy();
    }

    /** Rule: the server search's error paths: its 10 s timeout, no result, offline. */
    @Test
    public void searchTimeoutNoResultAndOffline() throws Exception {
        Host.server();
        ActivityController<SearchLocationActivity> searchController = Robolectric.buildActivity(SearchLocationActivity.class).setup();
        SearchLocationActivity search = searchController.get();
        View progress = search.findViewById(R.id.progressBar);
        // The message is read from resources, so the comparison follows the app's own string.
        String noResult = search.getString(R.string.lbl_no_result_found);

        // The proxy takes the request and never answers: the spinner goes after 10 s.
        System.setProperty("weather.api.base", silentBase());
        type(search, "Atlantis ");
        assertTrue(Host.runUntil(() -> progress.getVisibility() == View.VISIBLE, 5000));
        // After 9 s of looper time the spinner is still up, and the 1.5 s wait that follows must
        // see it go, which puts the timeout between 9 and about 10.5 s.
        idle(9000);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Host.runUntil(() -> progress.getVisibility() == View.GONE, 1500));
        assertEquals(0, results(search).getCount());

        // The search key asks the server again (the text trimmed); it knows no such place.
        System.setProperty("weather.api.base", Host.server().baseUrl());
        ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The server answers with no results, which shows as a toast rather than as rows.
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast(noResult), 10000));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(0, results(search).getCount());

        // Offline: only a toast, nothing asked.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app must not send a request, so the server's request count
        // has to stay the same.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int asked = Host.server().requests;
        type(search, "Gondor");
        assertTrue(Host.runUntil(() -> search.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(asked, Host.server().requests);
        assertEquals(View.GONE, progress.getVisibility());
        searchController.pause().stop().destroy();
    }

    /** A device geocoder that knows one address for any point (Robolectric's knows none). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so the test can fill it before the service creates its Geocoder. The same list is
         * returned for any point and any maxResults, and the test clears it before use.
         */
        static final List<android.location.Address> FOUND = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return FOUND;
        }
    }

    /** Rule: when the device's geocoder has an address for the fix, all its lines are used. */
    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void geocoderAddressUsesEveryLine() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Address found = new android.location.Address(Locale.US);
        found.setAddressLine(0, "1 Chome-1 Marunouchi");
        found.setAddressLine(1, "Chiyoda City, Tokyo 100-0005");
        found.setAddressLine(2, "Japan");
        DeviceGeocoder.FOUND.clear();
        DeviceGeocoder.FOUND.add(found);
        // With the full-address setting on, the address lines are joined instead of giving the
        // short state-and-country form.
        PreferenceHelper.saveBooleanSPR("KEY_FULL_ADDRESS", true, app());

        Intent start = new Intent(app(), LocationService.class);
        // LocationService is started directly here, without MainActivity.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        shadowOf(manager).simulateLocation(fix(35.6812, 139.7671));
        Robolectric.buildIntentService(FetchAddressIntentService.class, service(FetchAddressIntentService.class)).create().handleIntent();
        assertTrue(Host.runUntil(() -> ApplicationModules.getCurrentAddress(app()) != null, 5000));
        // The three address lines, joined in order with ", ".
        assertEquals("1 Chome-1 Marunouchi, Chiyoda City, Tokyo 100-0005, Japan",
                ApplicationModules.getCurrentAddress(app()).getFormatted_address());
    }

    /** Rule: with the location permission refused, or no address for the fix, the IP locator is asked. */
    @Test
    public void gpsFallsBackToIp() throws Exception {
        MainActivity main = start();
        // Without the permission, MainActivity asks for it with request code 1004; the wait allows
        // 15 s for that request.
        assertTrue(Host.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 15000));
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);

        // Refused: the current place comes from the IP locator again.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("KEY_OBJECT_ADDRESS").commit();
        // The saved place was removed just before, so the wait below sees the address that the
        // denial produces, not the one start already saved. Both permissions are answered as
        // denied.
        main.onRequestPermissionsResult(1004, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(Host.runUntil(() -> ApplicationModules.getCurrentAddress(app()) != null, 10000));
        assertEquals("London,United Kingdom", ApplicationModules.getCurrentAddress(app()).getFormatted_address());

        // Granted, and a fix from the location icon, but the reverse geocode fails: the IP path.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Cleared again, so the next address seen comes from this second lookup.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("KEY_OBJECT_ADDRESS").commit();
        main.findViewById(R.id.ivLocation).performClick();
        Robolectric.buildService(LocationService.class, service(LocationService.class)).create().startCommand(0, 1);
        // The reverse geocode goes through weather.api.base; a refused port makes it fail once the
        // fix arrives.
        System.setProperty("weather.api.base", closedBase());
        shadowOf(manager).simulateLocation(fix(35.6895, 139.6917));
        Robolectric.buildIntentService(FetchAddressIntentService.class, service(FetchAddressIntentService.class)).create().handleIntent();
        assertTrue(Host.runUntil(() -> ApplicationModules.getCurrentAddress(app()) != null, 10000));
        assertEquals("London,United Kingdom", ApplicationModules.getCurrentAddress(app()).getFormatted_address());
        boolean failed = false;
        // getBooleanExtra defaults to true, so only a broadcast that sets DETECT_LOCATION to false
        // counts as the failure.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            failed |= "com.droidteam.weather.location.service".equals(i.getAction()) && !i.getBooleanExtra("DETECT_LOCATION", true);
        }
        assertTrue(failed);
        assertEquals("London,United Kingdom", title(main));
    }

    /**
     * Rule: with the current location off there is no lookup (and no network dialog); once it is
     * turned on, a key or IP lookup that times out (10 s) or fails leaves the saved places and a
     * toast, and the next lookup starts afresh.
     */
    @Test
    public void ipLookupTimeoutsAndFailure() throws Exception {
        String failedText = "Detect current location failed.";
        Preference.saveAddress(app(), place("Paris, France", 48.8566, 2.3522));
        // The current location is off before start, so no key is fetched and no network-settings
        // dialog may appear.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app());
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals("Paris, France", title(main));
        // No shown dialog may carry the network-settings message while it is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View message = dialog.findViewById(android.R.id.message);
            assertFalse(message instanceof TextView && ((TextView) message).getText().toString()
                    .equals(main.getString(R.string.msg_network_setttings)) && dialog.isShowing());
        }
        assertTrue(PreferenceHelper.getApiKeyFindLocation(app()).isEmpty());

        // The current location turned on in My locations; the proxy gives no key within 10 s.
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<MyLocationActivity> myController = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup();
        MyLocationActivity my = myController.get();
        // Turning the toggle on and pressing back produces the result that makes main start the
        // lookup.
        my.findViewById(R.id.tg_current_location).performClick();
        my.onBackPressed();
        // The api base is made silent before the result is delivered, so the key request made on
        // delivery hangs.
        System.setProperty("weather.api.base", silentBase());
        shadowOf(main).receiveResult(opened.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        // 9.5 s of looper time brings no failure toast, but the next 1.5 s must, which puts the
        // key timeout near 10 s.
        idle(9500);
        assertFalse(ShadowToast.showedToast(failedText));
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast(failedText), 1500));
        assertEquals("Paris, France", title(main));
        // Four pages: Paris, the ad page and the two wrap-round copies, with no current place
        // added.
        assertEquals(4, pager.getAdapter().getCount());
        myController.pause().stop().destroy();

        // The network returns: the key is asked again and comes, but the IP locator is silent.
        System.setProperty("weather.api.base", Host.server().baseUrl());
        System.setProperty("weather.ipfind.base", silentBase());
        // Reset so the toast from the previous stage cannot satisfy the next wait.
        ShadowToast.reset();
        // A connectivity broadcast makes the app start the lookup again from the beginning.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.runUntil(() -> !PreferenceHelper.getApiKeyFindLocation(app()).isEmpty(), 10000));
        // Same timing as for the key, now for the IP locator: no toast by 9 s, one within the next
        // 1.5 s.
        idle(9000);
        assertFalse(ShadowToast.showedToast(failedText));
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast(failedText), 1500));
        assertEquals("Paris, France", title(main));

        // The IP locator refuses the connection.
        System.setProperty("weather.ipfind.base", closedBase());
        ShadowToast.reset();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A refused connection fails at once, so the toast comes without any idle.
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast(failedText), 5000));

        // It answers: the current place comes first.
        System.setProperty("weather.ipfind.base", Host.server().baseUrl());
        // No toast reset is needed here, since this wait is for the title.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.runUntil(() -> title(main).equals("London,United Kingdom"), 10000));
        // Five pages now: the current place has joined Paris, the ad page and the two copies.
        assertEquals(5, pager.getAdapter().getCount());
    }
}
