/*
 * RecyclerView holder that redraws itself whenever it gets a position: setPosition stores the
 * index, then calls the subclass's refreshView.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        this.refreshView();
    }
    protected abstract void refreshView();
}
