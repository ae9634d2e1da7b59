/*
 * Turns millisecond timestamps into display strings, mostly through Joda-Time. The zone is a fixed
 * millisecond offset, a zone id or the device default. Three methods follow the user's DATE_FORMAT
 * preference: a stored Joda pattern wins, while empty or SYSTEM_DATE_FORMAT falls to the system
 * date format setting and then to the locale's medium date format. The others print a fixed
 * pattern or the medium style, some with the configuration locale. Every method catches
 * exceptions, logs them and returns "", so callers get text even for a bad pattern or zone.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatter {
    /**
     * Joda pattern in a fixed-offset zone with the default locale; e.g. offset 3600000 prints in
     * UTC+01:00.
     */
    public static String formatPattern(long time, int offset, String pattern) {
        String dateText = "";
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            // Offsets outside ±23:59:59.999 throw, and the result is "".
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(time, timeZone);

            dateText = formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }

    public static String formatDateWithOffset(Context context, long time, int offset) {
        String dateText = "";
        try {
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(time, timeZone);
            // The preference holds a Joda pattern; the empty string and SYSTEM_DATE_FORMAT select
            // the system path instead.
            String dateformats = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (!dateformats.isEmpty() && !dateformats.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern(dateformats);
                dateText = formatter.print(dateTime);
            } else {
                // The system setting may be null or empty, which falls back to the medium date
                // format.
                String sysdf = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                java.text.DateFormat dateFormat;
                if (TextUtils.isEmpty(sysdf)) {
                    dateFormat = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    // sysdf is a SimpleDateFormat pattern; an invalid one throws and the result is
                    // "".
                    dateFormat = new SimpleDateFormat(sysdf);
                }
                // A java DateFormat formats in its own zone, so it is given the offset zone to
                // match the Joda branch.
                dateFormat.setTimeZone(timeZone.toTimeZone());
                dateText = dateFormat.format(dateTime.getMillis()).trim();
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }

    /**
     * Same preference logic as formatDateWithOffset, but in the device default zone; the java
     * DateFormat branch prints in its own default zone without a zone being set.
     */
    public static String formatDefaultZoneDate(Context context, long time) {
        String dateText;
        try {
            DateTimeZone timeZone = DateTimeZone.getDefault();
            DateTime dateTime = new DateTime(time, timeZone);
            String dateformats = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (!dateformats.isEmpty() && !dateformats.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern(dateformats);
                dateText = formatter.print(dateTime);
            } else {
                String sysdf = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                java.text.DateFormat dateFormat;
                if (TextUtils.isEmpty(sysdf)) {
                    dateFormat = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    dateFormat = new SimpleDateFormat(sysdf);
                }
                dateText = dateFormat.format(dateTime.getMillis()).trim();
            }
        } catch (Exception e) {
            dateText = "";
            DebugLog.loge(e);
        }
        return dateText;
    }

    /**
     * Same as formatPattern applied to System.currentTimeMillis().
     */
    public static String formatCurrentTime(int offset, String pattern) {
        String dateText = "";
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), timeZone);
            dateText = formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }

    public static String formatDateInZone(Context context, long time, String timeZoneString) {
        String dateText;
        try {
            // TimeZone.getTimeZone returns GMT for an unknown id, so a bad id prints GMT time
            // instead of failing.
            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneString));
            DateTime dateTime = new DateTime(time, timeZone);
            String dateformats = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (!dateformats.isEmpty() && !dateformats.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern(dateformats);
                dateText = formatter.print(dateTime);
            } else {
                String sysdf = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                java.text.DateFormat dateFormat;
                if (TextUtils.isEmpty(sysdf)) {
                    dateFormat = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    dateFormat = new SimpleDateFormat(sysdf);
                }
                dateFormat.setTimeZone(timeZone.toTimeZone());
                dateText = dateFormat.format(dateTime.getMillis()).trim();
            }
        } catch (Exception e) {
            dateText = "";
            DebugLog.loge(e);
        }
        return dateText;
    }

    /**
     * Prefixes the abbreviated weekday to the preference-formatted date unless the date already
     * starts with it.
     */
    public static String formatDateTimeLine(Context context, int offset) {
        StringBuilder sb = new StringBuilder();
        String day = formatPattern(System.currentTimeMillis(), offset, "EEE");
        String date = formatDateWithOffset(context, System.currentTimeMillis(), offset);
        // If the date text already begins with day, e.g. both start with "Mon", the weekday is not
        // repeated; otherwise "Mon, " is prefixed.
        if (!date.startsWith(day)) {
            sb.append(day);
            sb.append(", ");
        }
        sb.append(date);
        return sb.toString().trim();
    }


    /**
     * Like formatPattern, but month and weekday names come from the configuration locale.
     */
    public static String formatPatternLocalized(long time, int offset, String pattern, Context context) {
        String dateText = "";
        try {
            Locale locale;
            // From API 24 the configuration holds a locale list, and its first entry is the
            // primary locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(locale);

            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(time, timeZone);

            dateText = formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }

    public static String formatCurrentDate(Context context) {
        String dateText;
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }
            // These three steps yield the current time in milliseconds.
            Calendar now = Calendar.getInstance();
            Date d = now.getTime();
            long timestamp = d.getTime();
            // "M-" means medium date style with no time part; printing a long uses the default
            // zone.
            DateTimeFormatter formatter = DateTimeFormat.forStyle("M-");
            dateText = formatter.withLocale(locale).print(timestamp);
        } catch (Exception e) {
            dateText = "";
            DebugLog.loge(e);
        }
        return dateText;
    }

    /**
     * pattern is a Joda pattern. It is printed for the current instant in the default zone, with names
     * in the configuration locale.
     */
    public static String formatCurrentPattern(Context context,String pattern) {
        String dateText;
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            Calendar now = Calendar.getInstance();
            Date d = now.getTime();
            long timestamp = d.getTime();

            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            dateText = formatter.withLocale(locale).print(timestamp);
        } catch (Exception e) {
            dateText = "";
            DebugLog.loge(e);
        }
        return dateText;
    }


    /**
     * offset is in milliseconds. The date is printed in medium style for the
     * configuration locale.
     */
    public static String formatDateStyleLocalized(long time, int offset, Context context) {
        String dateText = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(time, timeZone);
            // Medium date with no time, printed in the offset zone carried by dateTime.
            DateTimeFormatter formatter = DateTimeFormat.forStyle("M-");
            dateText = formatter.withLocale(locale).print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }

}
