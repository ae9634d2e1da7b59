/*
 * Drives the hourly, daily and saved-hourly screens, the radar and the widget guide through their
 * real views under Robolectric, then checks the RadarUtils helpers directly. Small static helpers
 * read texts, find the fragment in the container, tap a list row and return the dialog it opens,
 * and press back while asserting that home is restored. After each action the main looper is
 * pumped with Host.run so that posted work, fragment transactions and dialogs settle before
 * anything is asserted. Static state outlives a test: click reopens ButterKnife's shared guard,
 * and the daily-screen check reads WeatherAdHolder's listener list.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.DailyWeatherFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.ForecastDetailDialogs;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.HourlyWeatherFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.SavedHourlyFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.RadarActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar2.RadarUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide.AppWidgetsGuideActivity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The hourly, daily and saved-hourly screens (job 4), the radar (job 5) and the widget guide
 * (job 6), reached from MainActivity as a user reaches them; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Casts whatever the id finds, so a missing id or a non-text view fails with a
     * NullPointerException or ClassCastException rather than an assertion message.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A ButterKnife-bound click: its once-a-frame guard is static, so another test may have left it shut. */
    static void click(View view) throws Exception {
        // The guard field is looked up by name, so a ButterKnife whose listener lacks a field
        // called "enabled" fails here with NoSuchFieldException.
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        view.performClick();
        // The 300 ms of looper time lets the listener's posted re-enable run, along with any
        // fragment or dialog work the click started.
        Host.run(300);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Returns null when no fragment sits in the container, which the tests' instanceof checks read
     * as false.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ListView list(MainActivity activity, int id) {
        // Assumes a fragment with a view is showing; on the bare home page this throws a
        // NullPointerException.
        return screen(activity).getView().findViewById(id);
    }

    /** Taps row `row` of a screen's list and returns the detail item dialog it opens. */
    static Dialog tapRow(ListView list, int row) {
        // getChildAt counts only laid-out rows, so row must be among the rows on screen, not just
        // a valid adapter position.
        list.getChildAt(row).performClick();
        Host.run(300);
        // If the tap opened nothing, this returns the earlier dialog, which the tests dismissed,
        // so the isShowing check catches the missing dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        Host.run(500);
        // Both checks assume exactly one screen was pushed: popping it must empty the back stack
        // and show the home pager again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
    }

    /** Job 4: a day's hours, more days, more hours; a row opens its detail; back returns home and lets the screen go. */
    @Test
    public void hourlyDailyAndSavedHourlyScreens() throws Exception {
        MainActivity activity = DrawerTest.start();
        // Captured from the home title so that each pushed screen's header can be compared with
        // it.
        String place = text(activity, R.id.tvTitle);

        // Tomorrow on the home page: its hours come from the proxy's hourly forecast.
        RecyclerView days = Host.page(activity).findViewById(R.id.rvDay);
        // Position 1 is the second day row; findViewHolderForAdapterPosition returns null if that
        // row is not laid out, failing with a NullPointerException.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_day_of_week).performClick();
        // Waits up to 10 s because the hours arrive over the network; both the fragment and at
        // least one drawn row are required before reading the list.
        assertTrue(Host.runUntil(() -> screen(activity) instanceof HourlyWeatherFragment
                && list(activity, R.id.lvHour).getChildCount() > 0, 10000));
        View hourly = screen(activity).getView();
        assertEquals(place, text(hourly, R.id.tv_address_name));
        assertTrue(text(hourly, R.id.tv_hourly_time).startsWith(activity.getString(R.string.title_hourly_weather)));
        ListView hours = list(activity, R.id.lvHour);
        assertEquals(48, hours.getAdapter().getCount());
        // Requiring 00:00 on the first row means the list is expected to begin at the start of the
        // chosen day, not at the current hour.
        assertEquals("00:00", text(hours.getChildAt(0), R.id.tv_date_time));
        Dialog item = tapRow(hours, 0);
        assertEquals(View.VISIBLE, item.findViewById(R.id.tvTemperature).getVisibility());
        // The row carries a degree sign that the dialog's number lacks, so a row reading "12°"
        // must pair with a dialog reading "12".
        assertEquals(text(hours.getChildAt(0), R.id.tvTemperature), text(item.findViewById(R.id.tvTemperature)) + "°");
        item.dismiss();
        back(activity);

        Host.page(activity).findViewById(R.id.llMoreDay).performClick();
        Host.run(500);
        assertTrue(screen(activity) instanceof DailyWeatherFragment);
        Fragment dailyScreen = screen(activity);
        // Checked here and again after back, so the screen must join the listener list while shown
        // and leave it when popped.
        assertTrue(WeatherAdHolder.moonPhaseListeners.getListeners().contains(dailyScreen));
        ListView daily = list(activity, R.id.lvDay);
        assertEquals(8, daily.getAdapter().getCount());
        item = tapRow(daily, 2);
        assertEquals(View.VISIBLE, item.findViewById(R.id.llMinMaxTemperature).getVisibility());
        assertEquals(text(daily.getChildAt(2), R.id.tvMaxTemperature), text(item.findViewById(R.id.tvMaxTemperature)) + "°");
        item.dismiss();
        back(activity);
        // The screen left is no longer called back when the moon phase changes.
        assertFalse(WeatherAdHolder.moonPhaseListeners.getListeners().contains(dailyScreen));

        Host.page(activity).findViewById(R.id.llMoreHour).performClick();
        Host.run(500);
        assertTrue(screen(activity) instanceof SavedHourlyFragment);
        ListView saved = list(activity, R.id.lvHour);
        // Equal counts tie the saved-hourly list to the hours the home page's row already shows.
        assertEquals(((RecyclerView) Host.page(activity).findViewById(R.id.rvHour)).getAdapter().getItemCount(),
                saved.getAdapter().getCount());
        item = tapRow(saved, 1);
        assertEquals(View.VISIBLE, item.findViewById(R.id.tvTemperature).getVisibility());
        item.dismiss();
        back(activity);
    }

    /** Job 5: the radar for the page's place, its eight types, remembered, reload, title. */
    @Test
    public void weatherRadar() throws Exception {
        MainActivity activity = DrawerTest.start();
        String place = text(activity, R.id.tvTitle);
        DrawerTest.tap(activity, R.id.llWeatherRadar);
        Intent open = DrawerTest.next();
        // Built from the very intent the drawer tap started, so the radar receives the same extras
        // MainActivity put on it.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        Host.run(500);
        WebView web = radar.findViewById(R.id.web_view_radar);
        // The radar loads HTML as data, so its text holds the coordinates and the starting
        // overlay, which is 'wind' when no type has been chosen.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("lat: 51.5074, lon: -0.1278"));
        assertTrue(html.contains("W.setOverlay('wind');"));
        assertEquals(place, text(radar, R.id.tv_address_radar));
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        // Robolectric's WebView loads nothing, so the finished-page callback is fired by hand as a
        // browser would fire it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");

        click(radar.findViewById(R.id.iv_drop_menu));
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        assertEquals(8, menu.getAdapter().getItemCount());
        // Position 6 is the seventh type; in the order checked by the last test that is "waves",
        // matching the saved WAVES and the javascript overlay call.
        menu.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.view_type_radar_item).performClick();
        Host.run(300);
        assertEquals("WAVES", PreferenceHelper.getRadarType(radar));
        assertEquals("Waves", text(radar, R.id.tv_type_radar));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:W.setOverlay('waves');"));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // Reload rebuilds the whole page, so the fresh HTML must carry the remembered overlay
        // rather than the default wind.
        click(radar.findViewById(R.id.btn_radar_reload));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("W.setOverlay('waves');"));

        // Back gives MainActivity the place to select (request 888).
        radar.onBackPressed();
        assertTrue(radar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
        assertEquals(place, shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Moving the pager away first makes the jump back to page 1 observable as the effect of
        // the returned ADDRESS_NAME.
        pager.setCurrentItem(2);
        // receiveResult hands the result to MainActivity as if it came from startActivityForResult
        // with the drawer's intent.
        shadowOf(activity).receiveResult(open, shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        Host.run(300);
        assertEquals(1, pager.getCurrentItem());

        // The chosen type is remembered the next time.
        RadarActivity again = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        // A second radar built from the same intent starts from the saved type, read back through
        // PreferenceHelper.
        Host.run(300);
        assertEquals("Waves", text(again, R.id.tv_type_radar));
        assertTrue(shadowOf((WebView) again.findViewById(R.id.web_view_radar)).getLastLoadDataWithBaseURL().data
                .contains("W.setOverlay('waves');"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 6: the widget guide's four steps, Next, and "OK, got it" closing it. */
    @Test
    public void widgetGuide() throws Exception {
        // Started directly, without MainActivity, since the guide needs no extras.
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        Host.run(300);
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.findViewById(R.id.iv_step_of_guide)).getDrawable());
        // Three Next taps move the pager from page 0 to page 3; on the last page the same button
        // reads "OK, got it", and the fourth tap finishes the activity.
        for (int step = 0; step < 3; step++) {
            assertEquals(step, pager.getCurrentItem());
            assertEquals("Next", text(guide, R.id.tv_next_guide));
            click(guide.findViewById(R.id.ll_next_page));
        }
        assertEquals(3, pager.getCurrentItem());
        assertTrue(Host.texts(pager).contains(guide.getString(R.string.lbl_guide_app_widgets_step_3)));
        assertEquals("OK, got it", text(guide, R.id.tv_next_guide));
        click(guide.findViewById(R.id.ll_next_page));
        assertTrue(guide.isFinishing());
    }

    /**
     * A day seen once is read from the cache the next time (saved and read under one key), and the
     * detail dialogs put each value in its own place: the current wind apart from the rain chance,
     * and an hour's temperature shown again after a day's dialog hid it.
     */
    @Test
    public void hourlyCacheAndDetailDialogs() throws Exception {
        MainActivity activity = DrawerTest.start();
        RecyclerView days = Host.page(activity).findViewById(R.id.rvDay);
        for (int visit = 0; visit < 2; visit++) {
            // A snapshot of the server's request count is taken before each visit.
            int requests = Host.server().requests;
            days.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_day_of_week).performClick();
            assertTrue(Host.runUntil(() -> screen(activity) instanceof HourlyWeatherFragment
                    && list(activity, R.id.lvHour).getChildCount() > 0, 10000));
            // The first visit to the third day must cost exactly one request and the second none,
            // so the hours saved on the first visit must be found under the same key on the
            // second.
            assertEquals(visit == 0 ? requests + 1 : requests, Host.server().requests);
            back(activity);
        }

        Host.page(activity).findViewById(R.id.tv_detail_currently).performClick();
        Host.run(300);
        Dialog current = ShadowDialog.getLatestDialog();
        // The wind must read a number, "km/h", a comma and more text, and the rain field must end
        // in digits and a percent sign, so two values landing in one field fails.
        assertTrue(text(current.findViewById(R.id.tvWind)).matches("\\d+ km/h, .+"));
        assertTrue(text(current.findViewById(R.id.tv_rain_probability)).matches(".*\\d+%"));
        current.dismiss();

        Host.page(activity).findViewById(R.id.llMoreDay).performClick();
        Host.run(500);
        DataDay day = (DataDay) list(activity, R.id.lvDay).getAdapter().getItem(0);
        back(activity);
        Host.page(activity).findViewById(R.id.llMoreHour).performClick();
        Host.run(500);
        DataHour hour = (DataHour) list(activity, R.id.lvHour).getAdapter().getItem(0);
        // A fresh ForecastDetailDialogs is driven directly, passing either a day or an hour with
        // the other null.
        ForecastDetailDialogs dialogs = new ForecastDetailDialogs();
        // The day dialog hides the single temperature, and the hour dialog that follows must show
        // it again, so visibility has to be reset on each call.
        dialogs.showDetailItemDialog(activity, day, null, 0, "Europe/London", day.getMoonPhase());
        Dialog item = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, item.findViewById(R.id.tvTemperature).getVisibility());
        item.dismiss();
        dialogs.showDetailItemDialog(activity, null, hour, 0, "Europe/London", day.getMoonPhase());
        item = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, item.findViewById(R.id.tvTemperature).getVisibility());
        // The expected value is converted and then rounded: 50 °F gives (50 − 32) × 5 / 9 = 10,
        // shown as "10"; 51 °F gives 10.56, shown as "11".
        assertEquals(String.valueOf(Math.round((hour.getTemperature() - 32) * 5 / 9)), text(item.findViewById(R.id.tvTemperature)));
    }

    /** Each of the eight radar types: its overlay, its title, and the unit it asks for. */
    @Test
    public void radarTypesOverlaysTitlesAndUnits() {
        Application context = RuntimeEnvironment.getApplication();
        // getRadarTypes returns the types in a fixed order, which must match the overlay names
        // index by index.
        List<RadarType> types = RadarUtils.getRadarTypes(context);
        String[] overlays = {"wind", "rain", "temp", "clouds", "rh", "pressure", "waves", "currents"};
        assertEquals(overlays.length, types.size());
        for (int i = 0; i < overlays.length; i++) {
            assertEquals(overlays[i], RadarUtils.getOverlayName(types.get(i).type));
            assertEquals(types.get(i).title, RadarUtils.getRadarTypeTitle(context, types.get(i).type));
        }
        assertEquals("°C", RadarUtils.getUnitLabel(context, "TEMPERATURE"));
        assertEquals("km/h", RadarUtils.getUnitLabel(context, "WIND"));
        // Pressure as the app shows it: mbar (the default) and hPa, mmHg, inHg.
        assertEquals("hPa", RadarUtils.getUnitLabel(context, "PRESSURE"));
        // The unit labels follow the pressure unit stored through SharedPreference, so each new
        // value changes what getUnitLabel returns.
        SharedPreference.setString(context, "PRESSURE_UNIT", "mmHg");
        assertEquals("mmHg", RadarUtils.getUnitLabel(context, "PRESSURE"));
        SharedPreference.setString(context, "PRESSURE_UNIT", "inHg");
        // buildHtml writes the stored unit into the overlay's setMetric call; the coordinates
        // passed here only fill in the map position.
        assertTrue(RadarUtils.buildHtml(context, "PRESSURE", 1.5, -2.25)
                .contains("W.overlays.pressure.setMetric('inHg');"));
        // The Fahrenheit flag is stored as the string "true" through PreferenceHelper, while the
        // wind unit goes through SharedPreference; getUnitLabel must consult both stores.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");
        assertEquals("°F", RadarUtils.getUnitLabel(context, "TEMPERATURE"));
        assertEquals("mph", RadarUtils.getUnitLabel(context, "WIND"));
        assertTrue(RadarUtils.buildHtml(context, "WIND", 1.5, -2.25)
                .contains("W.overlays.wind.setMetric('mph');"));
    }
}
