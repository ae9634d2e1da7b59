/*
 * FrameLayout base for widgets. When built with a BaseActivity as context, it keeps that activity
 * and calls its onBaseReady hook during construction; with any other context, getBaseActivity
 * returns null.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseWidget extends FrameLayout implements WidgetView {
    private BaseActivity activity;

    public BaseWidget(Context context) {
        super(context);
        this.attachToActivity(context);
    }


    protected abstract void initViews();

    private void attachToActivity( Context context ) {
        if ( context instanceof BaseActivity ) {
            activity = (BaseActivity) context;
            activity.onBaseReady();
        }
    }
    public BaseActivity getBaseActivity() {
        return activity;
    }
}
