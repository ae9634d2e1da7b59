/*
 * Drives the ongoing weather notification and the three daily notifications under Robolectric. A
 * toggle in MainActivity turns each one on. The test then fires the scheduled alarms through the
 * shadow AlarmManager and runs each started service itself with run, which waits for the service
 * to stop before any notification is checked. alarmsFor and slot pick out scheduled alarms by the
 * class their intent targets and by the HOUR_OF_DAY extra, so each test looks only at its own
 * alarms. Activity start, the clock and the saved place come from LockScreenTest's helpers. Host
 * supplies the looper waits and a local server whose request count shows whether a fetch happened.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static com.live.weather.forecast.bestweatherwidget.forecast.channel.LockScreenTest.app;
import static com.live.weather.forecast.bestweatherwidget.forecast.channel.LockScreenTest.clockAt;
import static com.live.weather.forecast.bestweatherwidget.forecast.channel.LockScreenTest.place;
import static com.live.weather.forecast.bestweatherwidget.forecast.channel.LockScreenTest.start;
import static com.live.weather.forecast.bestweatherwidget.forecast.channel.LockScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver.AlarmOngoingNotification;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.AlarmService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The ongoing notification (job 2) and the daily notification (job 3) of issue 9: turned on from
 * the drawer, then driven as the system drives them (the alarms' intents, the services' start).
 * Then the rules they rest on: the alarm slot window and the temperature icon level.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * A rule from Host wrapped around each test of this class.
     */
    @Rule
    public final TestRule zone = Host.keepsZone();

    /**
     * Both accessors return the application's real system service, so shadowOf on the result
     * reaches Robolectric's shadow notification and alarm managers.
     */
    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarms whose intent goes to that class. */
    static List<ScheduledAlarm> alarmsFor(Class<?> target) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // An alarm belongs to a class when the intent saved in its PendingIntent names that
            // class as its component. Alarms for other receivers or services are skipped, so the
            // ongoing refresh alarm and the daily slots never mix.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                out.add(alarm);
            }
        }
        return out;
    }

    /** The daily alarm of that hour. */
    static ScheduledAlarm slot(int hour) {
        for (ScheduledAlarm alarm : alarmsFor(AlarmService.class)) {
            // The default of -1 means an alarm without the extra never matches a real hour; if
            // nothing matches, the AssertionError fails the test and names the missing hour.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1) == hour) return alarm;
        }
        throw new AssertionError("no alarm at " + hour);
    }

    /** Runs an IntentService on its worker thread for one intent, turning the main looper until it ends. */
    static void run(Class<? extends Service> service, Intent intent) {
        // Any fixed start id works: an IntentService stops itself with the id of the intent it has
        // just handled, so a stop id of 7 shows that this one intent is done.
        ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create().startCommand(0, 7);
        // Waits up to 10 s for the worker thread to finish; the extra 300 ms then lets work the
        // service posted back to the main looper run before the caller checks notifications.
        assertTrue(Host.runUntil(() -> shadowOf(controller.get()).getStopSelfId() == 7, 10000));
        Host.run(300);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Job 2: turned on, the first place's temperature is posted as 1122 and refreshed every 15 minutes; off removes both. */
    @Test
    public void ongoingNotification() throws Exception {
        MainActivity activity = start().get();
        ToggleButton ongoing = activity.findViewById(R.id.tg_notifi_ongoing);
        assertFalse(ongoing.isChecked());
        // The first click turns it on. Robolectric only records started services, so the
        // NotificationService start is taken from that record and run here.
        ongoing.performClick();
        Host.run(300);
        run(NotificationService.class, started(NotificationService.class));

        Notification notification = shadowOf(notifications()).getNotification(1122);
        assertNotNull(notification);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
        // The stored temperature is in Fahrenheit and this notification shows Celsius, rounded: 68
        // °F would give 20, and that one number is both the icon level and the figure in the text.
        long celsius = Math.round(AppUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
        assertEquals(R.drawable.temp_image_c, notification.getSmallIcon().getResId());
        assertEquals(celsius, notification.iconLevel);
        // contentView is a RemoteViews; applying it into a throwaway FrameLayout inflates real
        // views whose texts can be read.
        View content = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals(celsius + "\u00b0C (" + weather.getCurrently().getSummary() + ")", text(content, R.id.tv_temperature_second));
        assertEquals(weather.getAddressFormatted(), text(content, R.id.tv_address_second));
        // Both flags must be set, so the notification can neither be swiped away nor cleared with
        // the others.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);

        // the alarm comes back every 15 minutes and restarts the service, which fetches once the data is 15 minutes old
        List<ScheduledAlarm> refresh = alarmsFor(AlarmOngoingNotification.class);
        assertEquals(1, refresh.size());
        assertEquals(15 * 60 * 1000L, refresh.get(0).interval);
        // Back-dating the saved data by 16 minutes puts it past the 15-minute age, so the next run
        // of the service must fetch; the request count taken just after shows whether it did.
        weather.setUpdatedTime(System.currentTimeMillis() - 16 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(app(), "CURRENT_ADDRESS", weather);
        int requests = Host.server().requests;
        // Firing the alarm delivers its intent to the receiver, which starts the service again;
        // that start is then run by hand like the first one.
        shadowOf(alarms()).fireAlarm(refresh.get(0));
        Host.run(300);
        run(NotificationService.class, started(NotificationService.class));
        assertTrue(Host.server().requests > requests);
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
        // The saved data has been replaced by freshly fetched data, stamped within the last
        // minute.
        assertTrue(System.currentTimeMillis() - fetched.getUpdatedTime() < 60000);
        assertNotNull(shadowOf(notifications()).getNotification(1122));

        // The second click turns it off: the notification goes and the refresh alarm is cancelled.
        ongoing.performClick();
        Host.run(300);
        assertNull(shadowOf(notifications()).getNotification(1122));
        assertTrue(alarmsFor(AlarmOngoingNotification.class).isEmpty());
    }

    /** Job 3: turned on, alarms at 06, 12 and 18 start AlarmService, which posts 1100 once per slot; off cancels them. */
    @Test
    public void dailyNotification() throws Exception {
        MainActivity activity = start().get();
        ToggleButton daily = activity.findViewById(R.id.tg_alarm);
        assertFalse(daily.isChecked());
        daily.performClick();
        Host.run(300);
        List<ScheduledAlarm> slots = alarmsFor(AlarmService.class);
        // One repeating alarm per slot, each a day apart, rather than a single alarm moved from
        // slot to slot.
        assertEquals(3, slots.size());
        for (int hour : new int[]{6, 12, 18}) {
            assertEquals(AlarmManager.INTERVAL_DAY, slot(hour).interval);
        }

        // 12:01 falls inside the five-minute window of the 12 o'clock slot, so this firing must
        // post.
        clockAt(12, 1);
        shadowOf(alarms()).fireAlarm(slot(12));
        Host.run(300);
        Intent intent = started(AlarmService.class);
        // The receiver passes the slot's hour on to AlarmService in the same extra it was
        // scheduled with.
        assertEquals(12, intent.getIntExtra("HOUR_OF_DAY", -1));
        run(AlarmService.class, intent);
        Notification notification = shadowOf(notifications()).getNotification(1100);
        assertNotNull(notification);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app(), "CURRENT_ADDRESS");
        assertEquals(weather.getAddressFormatted(), shadowOf(notification).getContentTitle().toString());
        assertEquals(Math.round(AppUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature())) + "°C ("
                + weather.getCurrently().getSummary() + ")", shadowOf(notification).getContentText().toString());

        // the same slot again posts nothing
        notifications().cancel(1100);
        // The notification was cancelled first so that a second post would be visible. The mark
        // that this slot has posted today is not kept in the notification manager, since
        // cancelling does not clear it.
        shadowOf(alarms()).fireAlarm(slot(12));
        Host.run(300);
        run(AlarmService.class, started(AlarmService.class));
        assertNull(shadowOf(notifications()).getNotification(1100));

        daily.performClick();
        Host.run(300);
        // Off is stored as the string "false", not as a boolean.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app()));
        assertTrue(alarmsFor(AlarmService.class).isEmpty());
    }

    /** Rule: a slot's alarm posts only in the first five minutes of its hour, and once a day. */
    @Test
    public void slotWindow() throws Exception {
        // Called so the server exists before the service tries to fetch.
        Host.server();
        PreferenceHelper.saveObjectSPR(place("Paris, France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", app());
        // Each case is {clock hour, clock minute, slot hour}. 11:59 is before the 12 slot and
        // 12:06 is past its five minutes, while 12:05 is the last minute that posts. 12:00 then
        // posts nothing, because case 2 already posted the 12 slot today. 18:00 posts the 18 slot.
        // 06:03 lies in a window, but of another hour than the slot asked for.
        int[][] cases = {{11, 59, 12}, {12, 6, 12}, {12, 5, 12}, {12, 0, 12}, {18, 0, 18}, {6, 3, 18}};
        boolean[] posts = {false, false, true, false, true, false};
        for (int i = 0; i < cases.length; i++) {
            // Clearing before each case keeps a notification left from an earlier case from
            // passing for a new one.
            notifications().cancelAll();
            clockAt(cases[i][0], cases[i][1]);
            run(AlarmService.class, new Intent(app(), AlarmService.class).putExtra("HOUR_OF_DAY", cases[i][2]));
            // Waits up to 10 s when a post is expected and only 500 ms otherwise; the wait's
            // result is ignored and the assertion below decides.
            Host.runUntil(() -> shadowOf(notifications()).getNotification(1100) != null, posts[i] ? 10000 : 500);
            Notification posted = shadowOf(notifications()).getNotification(1100);
            assertEquals("case " + i, posts[i], posted != null);
            if (posted != null) assertEquals("Paris, France", shadowOf(posted).getContentTitle().toString());
        }
    }

    /** Rule: the small icon's level is the rounded temperature, with negatives after the positive range. */
    @Test
    public void temperatureIconLevel() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app());
        PreferenceHelper.saveObjectSPR(place("Paris, France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", app());
        // °F stored, shown unit, expected icon, expected level
        Object[][] cases = {
                {68.0, "false", R.drawable.temp_image_c, 20},
                {23.0, "false", R.drawable.temp_image_c, 65},
                {-76.0, "false", R.drawable.temp_image_c, 120},
                {50.4, "true", R.drawable.temp_image_f, 50},
                {-5.0, "true", R.drawable.temp_image_f, 145},
                {-130.0, "true", R.drawable.temp_image_f, 270},
        };
        // Level rule traced from the cases: in Celsius a reading of 0 or more is its own level and
        // a negative t becomes 60 + |t|, so 23 °F (-5 °C) gives 65 and -76 °F (-60 °C) gives 120.
        // In Fahrenheit a negative t becomes 140 + |t|, so -5 gives 145 and -130 gives 270, while
        // 50.4 rounds to 50.
        for (Object[] c : cases) {
            // The unit preference is a string; "true" shows Fahrenheit and selects the
            // temp_image_f icon.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", (String) c[1], app());
            // A minimal weather with only the current temperature, summary and icon, stamped with
            // the present time so it counts as fresh.
            WeatherEntity weather = JsonUtil.fromJson("{\"currently\":{\"temperature\":" + c[0]
                    + ",\"summary\":\"Clear\",\"icon\":\"clear-day\"}}", WeatherEntity.class);
            weather.setUpdatedTime(System.currentTimeMillis());
            ApplicationModules.getInstants().saveWeatherData(app(), "CURRENT_ADDRESS", weather);
            notifications().cancelAll();
            run(NotificationService.class, new Intent(app(), NotificationService.class));
            Notification notification = shadowOf(notifications()).getNotification(1122);
            // The stored temperature labels each failing case.
            assertEquals("" + c[0], (int) c[2], notification.getSmallIcon().getResId());
            assertEquals("" + c[0], (int) c[3], notification.iconLevel);
        }
    }
}
