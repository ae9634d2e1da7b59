package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.support.v4.app.n;

public class FragmentHelper {

    public static void showFragment(android.support.v4.app.i fragment, boolean isBackStack, String tag, n fragmentManager, int R_id) {
        android.support.v4.app.t ft = fragmentManager.a();

        ft.a(R_id, fragment, tag);
        // When isBackStack is false, clearBackStack runs before the transaction below is
        // committed, so no earlier entries are kept for going back.
        if (isBackStack) {
            ft.a(tag);
        } else {
            clearBackStack(fragmentManager);
        }
        ft.c();
    }

    public static void clearBackStack(n fragmentManager) {
        for (int i = 0; i < fragmentManager.d(); i++)
            fragmentManager.c();
        if (fragmentManager.d() > 0)
            // 1 pops inclusively, clearing every remaining entry
            fragmentManager.a(null, 1);
    }
}
