/*
 * View type for widgets, adding nothing to ActivityView.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

public interface WidgetView extends ActivityView {

}
