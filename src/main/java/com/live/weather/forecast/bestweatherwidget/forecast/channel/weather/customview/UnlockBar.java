/*
 * Turns a SeekBar into a slide-to-unlock control that listens to its own touch releases; the
 * unlock listener is optional, and reset puts the thumb back at the start at once.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.customview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide to unlock: released at the end, it calls the unlock listener; released short of the end,
 * it slides back to the start.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private OnUnlockListener unlockListener;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is its own listener, so calling setOnSeekBarChangeListener on it elsewhere would
        // stop both the unlock and the slide back.
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        unlockListener = listener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only a release at full progress unlocks; with SeekBar's default max of 100, a release at
        // 99 slides back.
        if (getProgress() >= getMax()) {
            if (unlockListener != null) {
                unlockListener.onUnlock();
            }
        } else {
            // Animates the progress property through setProgress over 200 ms, so the thumb visibly
            // slides back rather than jumping.
            ObjectAnimator.ofInt(this, "progress", 0).setDuration(200).start();
        }
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
