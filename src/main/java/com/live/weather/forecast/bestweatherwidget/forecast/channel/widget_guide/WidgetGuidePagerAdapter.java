/*
 * Supplies one PagerWidgetGuideItem page for each WidgetGuide in the list it was given. It keeps
 * the caller's list instance, so the page count always follows that list's current size.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class WidgetGuidePagerAdapter extends FragmentStatePagerAdapter {

    List<WidgetGuide> guideSteps;

    public WidgetGuidePagerAdapter(FragmentManager fragmentManager, List<WidgetGuide> guideSteps) {
        super(fragmentManager);
        this.guideSteps = guideSteps;
    }

    @Override
    public Fragment getItem(int position) {

        // A new page fragment is built for each position on demand. This adapter type destroys
        // pages that are off screen and rebuilds them as needed.
        return PagerWidgetGuideItem.newInstance(guideSteps.get(position));
    }

    @Override
    public int getCount() {
        return guideSteps.size();
    }
}
