package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

/**
 * The date formats offered in the unit settings. Each uses only letters that mean the same in
 * SimpleDateFormat (UtilsLib.getDateTime) and in Joda.
 */
public class DateFormats {
    public static final String[] PATTERNS = {
            "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd",
            "MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd",
            "dd.MM.yyyy", "MMM dd, yyyy", "dd MMM yyyy", "EEE, MMM dd"};
}
