/*
 * Detects whether the soft keyboard is shown by comparing the window's visible frame with the root
 * view height on every global layout. register creates a watcher on the activity's content view
 * and keeps it in a static map keyed by listener, replacing any earlier watcher for that listener.
 * unregister detaches the watcher and drops its entry. Until then, the map keeps the watcher and
 * its views reachable.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Holds strong references, so each registered watcher and its content view stay reachable from
     * this static map.
     */
    private static HashMap<KeyboardListener, SoftKeyboardWatcher> listeners = new HashMap<>();
    private View contentView;
    private float density = 1;
    private KeyboardListener listener;

    private SoftKeyboardWatcher(Activity activity, KeyboardListener l) {
        this.listener = l;
        // First child of the content frame, the root of the activity's own layout.
        this.contentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        density = activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = this.contentView.getRootView().getHeight();
        // Pixels of the root view outside the visible frame; e.g. root 1920 and visible 1100 give
        // 820.
        int biggerThanVisible = screenHeight - (r.bottom - r.top);
        // hidden height in dp
        float biggerThanVisibleDp = (float) biggerThanVisible / density;
        if (this.listener != null) {
            // 50 dp threshold: at density 3, 820 px is about 273 dp (true) and 144 px is 48 dp
            // (false). This runs on every layout pass, so the same value may be reported
            // repeatedly.
            this.listener.onVisibilityChanged(biggerThanVisibleDp > 50);
        }
    }


    public static void register(Activity activity, KeyboardListener l) {
        // Drops the listener's old watcher before making a new one.
        unregister(l);
        SoftKeyboardWatcher w = new SoftKeyboardWatcher(activity, l);
        listeners.put(l, w);
    }

    public static void unregister(KeyboardListener l) {
        if (listeners.containsKey(l)) {
            SoftKeyboardWatcher w = listeners.get(l);
            w.detach();
            listeners.remove(l);
        }
    }

    private void detach() {
        this.listener = null;
        // removeOnGlobalLayoutListener needs API 16, matching the class's TargetApi.
        this.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public static interface KeyboardListener {
        public void onVisibilityChanged(boolean visible);
    }
}
