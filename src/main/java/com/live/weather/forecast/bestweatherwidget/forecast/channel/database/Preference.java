package com.live.weather.forecast.bestweatherwidget.forecast.channel.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The places the user saved, in the order they were added, kept as one JSON list in
 * PreferenceHelper. The current-location entry is not among them (see ApplicationModules).
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Never null: an empty list when nothing is saved.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    public static void saveAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Removes every saved place whose formatted address equals the given one.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        for (Iterator<Address> iterator = addresses.iterator(); iterator.hasNext(); ) {
            if (formattedAddress.equals(iterator.next().getFormatted_address())) {
                iterator.remove();
            }
        }
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * position indexes the list getAddressList returns.
     */
    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        addresses.remove(position);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
