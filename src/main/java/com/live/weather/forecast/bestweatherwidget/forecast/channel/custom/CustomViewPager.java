/*
 * Wraps ViewPager so that swiping can be switched off and so that exceptions from page changes and
 * touch handling never reach the caller. A single flag, set through setPagingEnabled, gates both
 * touch paths. Programmatic page changes stay allowed whatever the flag says. Failures in those
 * changes are logged through DebugLog and then dropped.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true. When false, the pager neither intercepts nor handles touches, so swipes reach
     * the children instead of turning pages, but setCurrentItem still moves pages.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public void setCurrentItem(int item) {
        // An exception from super is logged and swallowed, so the caller sees no failure and the
        // page stays wherever super left it.
        try {
            super.setCurrentItem(item);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Touches are refused while paging is disabled, when there are no children, or when
            // the adapter's getCount() is 0. super is reached only if all three checks pass, and any
            // exception counts as not handled.
            return this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0) && super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // These are the same three checks as in onTouchEvent. Returning false here leaves the
            // gesture with the child views.
            return this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0) && super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }
}
