/*
 * One callback that passes the clicked view, its position and a flag.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, boolean isChanged);
}
