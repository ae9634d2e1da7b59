package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import com.live.weather.forecast.bestweatherwidget.R;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.WeatherProxyServer;

/** What the tests and the start share: the stand-in server and a way to run the main looper. */
public final class Host {
    private static WeatherProxyServer server;

    private Host() {
    }

    /** A rule that gives the phone's time zone back after a test that sets its own. */
    public static TestRule keepsZone() {
        return new ExternalResource() {
            private TimeZone zone;

            @Override
            protected void before() {
                zone = TimeZone.getDefault();
            }

            @Override
            protected void after() {
                TimeZone.setDefault(zone);
            }
        };
    }

    /**
     * Starts the stand-in server once and points the app at it (again on each call, as a test class
     * with its own Robolectric sandbox starts a server of its own).
     */
    public static synchronized WeatherProxyServer server() throws Exception {
        if (server == null) {
            server = WeatherProxyServer.start();
        }
        server.use();
        return server;
    }

    /**
     * Runs the main looper (clock and queue) until the condition holds, letting Volley's threads
     * deliver, for at most maxMs of the looper's clock. Returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t <= maxMs && !condition.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper until the stand-in server has had no request for a second and a half. */
    public static void settle() throws Exception {
        WeatherProxyServer server = server();
        long[] last = {-1, System.nanoTime()};
        runUntil(() -> {
            if (server.requests != last[0]) {
                last[0] = server.requests;
                last[1] = System.nanoTime();
            }
            return System.nanoTime() - last[1] > 1_500_000_000L;
        }, 60000);
    }

    /** The home pager's page on screen (the pager also holds the pages either side). */
    public static View page(MainActivity activity) {
        ViewGroup pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return pager;
    }

    /** The texts of the TextViews under a view, in order, separated by " | ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
