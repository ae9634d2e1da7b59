package com.live.weather.forecast.bestweatherwidget.forecast.channel;

public final class FeatureFlags
{

    /**
     * Parsed from strings, so these are not compile-time constants and are not inlined into
     * callers.
     */
    // The full (pro) version; this build is the free one.
    public final static boolean FLAG_ONE = Boolean.parseBoolean("false");

    public final static boolean SHOW_ADS = Boolean.parseBoolean("true");

    public final static boolean TEST_ADS = Boolean.parseBoolean("false");

}
