package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.WeatherProxyServer;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void start() throws Exception {
        WeatherProxyServer server = WeatherProxyServer.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(100); }
        System.out.println("TITLE " + a.getTitle() + " requests " + server.requests);
    }
}
