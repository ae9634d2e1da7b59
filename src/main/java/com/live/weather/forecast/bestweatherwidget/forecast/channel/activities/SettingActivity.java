package com.live.weather.forecast.bestweatherwidget.forecast.channel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;

/**
 * What a widget tap opens: hands the widget's extras (KEY_LOCATION_WIDGET) on to MainActivity,
 * with KEY_HAS_WIDGET set so that it selects that place.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()).putExtra("KEY_HAS_WIDGET", true));
        finish();
    }
}
