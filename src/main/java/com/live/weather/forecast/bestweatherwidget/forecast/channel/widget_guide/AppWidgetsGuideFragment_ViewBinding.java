/*
 * Connects AppWidgetsGuideFragment to its inflated layout. The constructor finds the four views by
 * id and stores them in the fragment's fields, failing when a required view is absent or has
 * another type. It also attaches click listeners that forward to onNextGuide and fakeClick. The
 * two clicked views are kept in fields so unbind can detach their listeners later. unbind clears
 * everything and may run only once for each binding.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator.CirclePageIndicator;

public class AppWidgetsGuideFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, and null marks that the bindings are cleared.
     */
    private AppWidgetsGuideFragment target;

    private View viewNextPage;
    private View viewContainer;

    public AppWidgetsGuideFragment_ViewBinding(final AppWidgetsGuideFragment target, View source) {
        this.target = target;

        View view;
        target.pagerWidgetGuide = Utils.findRequiredViewAsType(source, R.id.pager_widget_guide, "field 'pagerWidgetGuide'", ViewPager.class);
        target.circlePager = Utils.findRequiredViewAsType(source, R.id.circle_pager, "field 'circlePager'", CirclePageIndicator.class);
        target.tvNextGuide = Utils.findRequiredViewAsType(source, R.id.tv_next_guide, "field 'tvNextGuide'", TextView.class);
        target.ivNextGuide = Utils.findRequiredViewAsType(source, R.id.iv_next_guide, "field 'ivNextGuide'", AppCompatImageView.class);
        // The description string is only used in the error message when the view is missing.
        view = Utils.findRequiredView(source, R.id.ll_next_page, "method 'onNextGuide'");
        viewNextPage = view;
        // The debouncing listener filters rapid repeated taps before calling onNextGuide.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextGuide();
            }
        });
        // Setting a click listener makes the container clickable, so taps on it are consumed here
        // and do not reach views behind it.
        view = Utils.findRequiredView(source, R.id.rl_container, "method 'fakeClick'");
        viewContainer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    @Override
    public void unbind() {
        AppWidgetsGuideFragment target = this.target;
        // A second unbind fails here instead of running into the null click views below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pagerWidgetGuide = null;
        target.circlePager = null;
        target.tvNextGuide = null;
        target.ivNextGuide = null;

        // Removing the listeners drops their references to the fragment held through the target
        // capture.
        viewNextPage.setOnClickListener(null);
        viewNextPage = null;
        viewContainer.setOnClickListener(null);
        viewContainer = null;
    }
}
