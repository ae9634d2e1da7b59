/*
 * Adds fragments into a container and manages the back stack. A fragment added without a
 * back-stack entry first has the existing stack cleared, so it becomes the base screen.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

    public static void showFragment(Fragment fragment, boolean isBackStack, String tag, FragmentManager fragmentManager, int containerViewId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // add keeps fragments already in the container; none are removed.
        ft.add(containerViewId, fragment, tag);
        if (isBackStack) {
            ft.addToBackStack(tag);
        } else {
            // Clearing is queued before this transaction is committed.
            clearBackStack(fragmentManager);
        }
        ft.commit();
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        // popBackStack is asynchronous, so the count does not drop inside the loop, and one pop is
        // queued per entry.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();
        // If entries are still reported, an inclusive pop of all entries is queued as well.
        if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
