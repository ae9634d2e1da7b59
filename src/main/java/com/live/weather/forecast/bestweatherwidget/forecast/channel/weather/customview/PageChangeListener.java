package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.customview;

import android.support.v4.view.ViewPager;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.ForecastPagerAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * The home pager's page changes. With more than one address the adapter adds a copy of the last
 * address at page 0 and a copy of the first at page size + 1; once a swipe comes to rest on a
 * copy, the pager jumps without animation to the page of the same address, so paging wraps round.
 * The page selected is loaded (the copies never are).
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager pager;
    private final ForecastPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public PageChangeListener(ViewPager pager, ForecastPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        adapter.updatePage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && addresses.size() > 1) {
            int position = pager.getCurrentItem();
            if (position == 0) {
                pager.setCurrentItem(addresses.size(), false);
            } else if (position == addresses.size() + 1) {
                pager.setCurrentItem(1, false);
            }
        }
    }
}
