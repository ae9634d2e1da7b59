package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;

import java.util.List;

public class WidgetGuidePagerAdapter extends s {

    /**
     * This is the caller's own list, so clearing or adding to it there changes the page count.
     */
    List<WidgetGuide> guideSteps;

    public WidgetGuidePagerAdapter(n fragmentManager, List<WidgetGuide> guideSteps) {
        super(fragmentManager);
        this.guideSteps = guideSteps;
    }

    @Override
    public i a(int position) {

        // A new page fragment is built for each position from that step's data.
        return PagerWidgetGuideItem.newInstance(guideSteps.get(position));
    }

    @Override
    public int b() {
        return guideSteps.size();
    }
}
