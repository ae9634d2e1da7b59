/*
 * Schedules the app's repeating alarms through AlarmManager. One is an inexact fifteen-minute
 * broadcast to AlarmOngoingNotification; the others are three daily starts of AlarmService at 6,
 * 12 and 18 o'clock. Each schedule call first cancels the matching PendingIntents, so repeated
 * calls replace alarms instead of adding more. The cancels work because they rebuild
 * PendingIntents with the same target class and request code as the schedule calls.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.receiver.AlarmOngoingNotification;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.AlarmService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;

import java.util.Calendar;

public class AlarmHelper {
    /**
     * Request code shared by scheduling and cancelling the ongoing-notification alarm; both must
     * use it for the PendingIntents to match.
     */
    private static int requestCode = 102;

    /**
     * Starts NotificationService once now, then sets the alarm that broadcasts every fifteen
     * minutes.
     */
    public static void startNotificationService(Context context) {
        context.startService(new Intent(context, NotificationService.class));
        scheduleOngoingNotificationAlarm(context);
    }

    public static void stopNotificationService(Context context) {
        // Cancels notification id 1122 and the repeating alarm; the service itself is not stopped
        // here.
        NotificationManagerCompat.from(context).cancel(1122);
        cancelOngoingNotificationAlarm(context);
    }

    private static void cancelOngoingNotificationAlarm(Context context) {
        try {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmOngoingNotification.class);
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent and creates a new
            // one, which is then used to cancel the alarm by match.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.cancel(alarmIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void scheduleOngoingNotificationAlarm(Context context) {
        // Cancel first so a second call does not stack another alarm.
        cancelOngoingNotificationAlarm(context);
        long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmOngoingNotification.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // ELAPSED_REALTIME_WAKEUP counts from boot and ignores wall-clock changes. The first
        // delivery is about fifteen minutes from now, and inexact repeats may be batched by the
        // system.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval,
                interval, alarmIntent);
    }

    public static void scheduleDailyAlarms(Context context) {
        // Clears all three first so rescheduling replaces them.
        cancelDailyAlarms(context);
        // Each request code is tied to one hour: 111 for 6:00, 112 for 12:00, 113 for 18:00.
        // cancelDailyAlarms relies on these same codes.
        scheduleDailyAlarm(context, 111, 6, 0, 0);
        scheduleDailyAlarm(context, 112, 12, 0, 0);
        scheduleDailyAlarm(context, 113, 18, 0, 0);
    }

    public static void scheduleDailyAlarm(Context context, int dailyRequestCode, int hour, int min, int sec) {
        Intent intent = new Intent(context, AlarmService.class);
        // The hour travels as an extra so AlarmService can tell which slot fired.
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getService(context, dailyRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the time of day is replaced; today's date and the current milliseconds stay. E.g.
        // at 09:30, hour 12 gives today at 12:00 and hour 6 gives today at 06:00, which is earlier
        // than now.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);

        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public static void cancelDailyAlarms(Context context) {
        // Extras are not part of PendingIntent matching, so this intent without HOUR_OF_DAY still
        // matches the scheduled ones by class and request code.
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmMgr.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmMgr.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
