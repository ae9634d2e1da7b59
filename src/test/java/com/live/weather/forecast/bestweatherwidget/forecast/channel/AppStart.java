package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import com.live.weather.forecast.bestweatherwidget.R;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.ResultSearch;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The start: launches the app in Robolectric (BaseApplication, then MainActivity through create,
 * start and resume) against the stand-in server, runs the main looper through the splash and the
 * requests, prints what the home screen shows and saves a picture of it to target/start.png.
 * Run it with: mvn -B test -Dtest=AppStart (with -Dplace=NAME, a place of the stand-in's table
 * is saved first, as the search saves it, and shown in place of the current location).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.server();
        String place = System.getProperty("place");
        if (place != null) {
            // As the search screen saves a picked result: the first answer to a search by name.
            Application app = RuntimeEnvironment.getApplication();
            try (Scanner in = new Scanner(new URL(UrlBuilder.buildGeocodeByAddressUrl(place)).openStream())) {
                Preference.saveAddress(app, new Gson().fromJson(in.useDelimiter("\\A").next(), ResultSearch.class).getResults().get(0));
            }
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runUntil(() -> !text(activity, R.id.tvTemperature).isEmpty(), 30000);
        Host.run(2000);

        System.out.println("Title:       " + ((TextView) activity.findViewById(R.id.tvTitle)).getText());
        System.out.println("Date, time:  " + text(activity, R.id.tvDate) + " " + text(activity, R.id.tvHour));
        System.out.println("Temperature: " + text(activity, R.id.tvTemperature) + text(activity, R.id.tvTypeTemperature)
                + " (max " + text(activity, R.id.tvMaxTemperature) + ", min " + text(activity, R.id.tvMinTemperature) + ")");
        System.out.println("Summary:     " + text(activity, R.id.tvSummary));
        System.out.println("Hourly:      " + rows(activity, R.id.rvHour));
        System.out.println("Daily:       " + rows(activity, R.id.rvDay));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:      target/start.png");
    }

    static String text(MainActivity activity, int id) {
        View view = Host.page(activity).findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    static String rows(MainActivity activity, int id) {
        RecyclerView list = Host.page(activity).findViewById(id);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            out.append("\n    ").append(Host.texts(list.getChildAt(i)));
        }
        return out.toString();
    }
}
