package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.os.Bundle;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseActivity;

/**
 * Shows the widget guide, AppWidgetsGuideFragment, over the whole screen. The fragment's last
 * step closes the activity through back.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the fragment manager restores the guide itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance())
                    .commit();
        }
    }
}
