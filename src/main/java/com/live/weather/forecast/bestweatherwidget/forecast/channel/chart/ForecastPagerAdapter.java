/*
 * Gives a ViewPager one HomeWeatherFragment per address. With two or more addresses, it adds a
 * copy of the last address before the first and a copy of the first after the last. So [A, B, C]
 * becomes the pages C, A, B, C, A, and getCount is size + 2. getRealPosition maps a page index
 * back to an address index. The fragments cache is keyed by page index and filled lazily by
 * getItem. refreshPage, updatePage and updatePageAddress act only on pages that are already
 * cached.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.HomeWeatherFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;

import java.util.ArrayList;

public class ForecastPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position, so a real page and its boundary copy hold separate fragments for the
     * same address.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean wrapAround = true;

    public ForecastPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list becomes an empty one, so the size checks below never dereference null.
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        resetFragments();
    }

    private void resetFragments() {
        fragments.clear();
        int numPages = addresses.size();
        if (numPages > 1) {
            numPages += 2;
        }
        // Puts a null placeholder under every page key up front. getItem replaces each one the
        // first time that page is requested.
        for (int i = 0; i < numPages; i++) {
            fragments.put(i, null);

        }
    }

    @Override
    public Fragment getItem(int position) {
        boolean isFirstAddress = false;
        int realPosition = getRealPosition(position);
        // Returns the cached fragment when one exists, so repeated getItem calls for a page give
        // the same instance.
        if (fragments.get(position) == null) {
            Address address = addresses.get(realPosition);
            // The flag is true for address index 0, including its copy on the last page. With 3
            // addresses, pages 1 and 4 both get it.
            if (realPosition == 0) {
                isFirstAddress = true;
            }
            fragments.put(position, HomeWeatherFragment.newInstance(address, isFirstAddress));
        }
        return fragments.get(position);
    }

    /**
     * Traced with 3 addresses: page 0 gives 2, page 4 gives 0, and page 2 gives 1. With one
     * address, page 0 gives 0. The pre-increment below runs only when position is not 0.
     */
    public int getRealPosition(int position) {
        int addressIdx = addresses.size();

        if (position == 0) {
            addressIdx--;
        } else if (position == ++addressIdx) {
            addressIdx = 0;
        } else {
            addressIdx = position - 1;
        }

        return addressIdx;
    }

    @Override
    public int getCount() {
        int count = addresses.size();
        // A single address gets one page and no boundary copies.
        if (count > 1) {
            return count + 2;
        } else {
            return count;
        }
    }

    /**
     * Boundary copies at 0 and size + 1 are never refreshed (with one address, page 0 is that
     * address, not a copy), and only pages that already have a fragment are touched.
     */
    public void refreshPage(int position) {
        int addressIdx = addresses.size();
        boolean needRefresh = true;

        // With one address, page 0 is real and stays refreshable. The || short-circuits, so the
        // increment runs only when the first test is false.
        if ((position == 0 && addressIdx > 1) || position == ++addressIdx) {
            needRefresh = false;
        }

        if (fragments.get(position) != null && needRefresh) {
            HomeWeatherFragment f = (HomeWeatherFragment) fragments.get(position);
            f.updateAdVisibility();
        }
    }

    /**
     * Rebinds a cached page to its address and refreshes its ads, skipping boundary copies. With 3
     * addresses, page 2 gets address 1 with the first-address flag false.
     */
    public void updatePage(int position) {
        int addressIdx = addresses.size();
        boolean needRefresh = true;

        if (position == 0) {
            addressIdx--;
            // With one address, page 0 is that address itself.
            needRefresh = addressIdx == 0;
        } else if (position == ++addressIdx) {
            addressIdx = 0;
            needRefresh = false;
        } else {
            addressIdx = position - 1;
        }

        if (fragments.get(position) != null && needRefresh) {
            HomeWeatherFragment f = (HomeWeatherFragment) fragments.get(position);
            f.setAddress(addresses.get(addressIdx), addressIdx == 0);
            f.updateAdVisibility();
        }
    }

    /**
     * Same mapping as updatePage, but boundary copies are updated too, and ad visibility is left
     * untouched. With 3 addresses, page 4 gets address 0 with the flag true.
     */
    public void updatePageAddress(int position) {
        int addressIdx = addresses.size();

        if (position == 0) {
            addressIdx--;
        } else if (position == ++addressIdx) {
            addressIdx = 0;
        } else {
            addressIdx = position - 1;
        }

        if (fragments.get(position) != null) {
            HomeWeatherFragment f = (HomeWeatherFragment) fragments.get(position);
            f.setAddress(addresses.get(addressIdx), addressIdx == 0);
        }
    }

    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        }
        return addresses.size();
    }

}
