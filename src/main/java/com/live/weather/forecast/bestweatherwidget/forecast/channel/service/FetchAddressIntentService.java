/*
 * Turns a Location from the intent into an address string and sends it to the caller's
 * ResultReceiver. It asks Geocoder for one result and joins its lines into a full address, plus a
 * short address made of the last two lines. It sends whichever form the full-address setting
 * selects with code 0, then saves both in FamousCityStore under the coordinates rounded to four
 * decimals. When geocoding yields nothing or fails, it looks up that saved place instead. It sends
 * code 1 with a fixed message when no saved place matches.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.GeoPlace;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.FamousCityStore;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Read from each intent and used by sendResult, so it must be set before any reply is sent.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Location location;
            try {
                location =
                        intent.getParcelableExtra("com.live.weather.forecast.bestweatherwidget.LOCATION_DATA_EXTRA");
            } catch (Exception ignored) {
                // An unreadable location extra ends the request with no reply at all.
                return;
            }
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.live.weather.forecast.bestweatherwidget.RECEIVER");

                List<Address> addressList = null;
                // I/O and invalid-coordinate errors are swallowed and leave the list null, so the
                // stored-place fallback below runs.
                try {
                    addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ignored) {
                } catch (IllegalArgumentException ignored) {}

                // Four-decimal rounding gives saved and looked-up places the same key; for
                // example, 21.028511 becomes "21.0285" and 10.5 stays "10.5".
                DecimalFormat decimalFormat = new DecimalFormat("#.####");

                if (addressList == null || addressList.size() == 0) {
                    sendAddressFromLocation(location);
                    return;
                }

                Address address = addressList.get(0);
                ArrayList<String> addressFragmentsList = new ArrayList<>();
                ArrayList<String> addressShort = new ArrayList<>();

                try {
                    // getMaxAddressLineIndex is inclusive, hence <=; a value of -1 adds no lines.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragmentsList.add(address.getAddressLine(i));
                    }
                } catch (Exception ignored) {
                }

                // The short form needs more than two lines: lines A, B, C give "B, C", while one
                // or two lines leave it empty, so it joins to "".
                if (addressFragmentsList.size() > 2) {
                    addressShort.add(addressFragmentsList.get(addressFragmentsList.size() - 2));
                    addressShort.add(addressFragmentsList.get(addressFragmentsList.size() - 1));
                }

                String fullAddress = TextUtils.join(", ", addressFragmentsList);
                String shortAddress = TextUtils.join(", ", addressShort);

                if (!AppUtils.isFullAddressEnabled(this)) {
                    // The reply is sent before the place is saved.
                    sendResult(0, shortAddress);
                } else {
                    sendResult(0, fullAddress);
                }

                // Saving each successful lookup lets later lookups at the same rounded coordinates
                // answer from FamousCityStore when Geocoder returns nothing.
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = decimalFormat.format(location.getLatitude());
                geoPlace.longitude = decimalFormat.format(location.getLongitude());
                geoPlace.full_address_name = fullAddress;
                geoPlace.short_address_name = shortAddress;

                FamousCityStore.saveGeoPlace(this, geoPlace);
            } catch (Exception e) {
                // Fall back to the stored place for this location
                try {
                    // Errors from the fallback itself are dropped, so in that case the caller gets
                    // no reply.
                    sendAddressFromLocation(location);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void sendAddressFromLocation(Location location) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        GeoPlace geoPlace = FamousCityStore.findGeoPlace(this,
                decimalFormat.format(location.getLatitude()),
                decimalFormat.format(location.getLongitude()));
        if (geoPlace == null) {
            // Code 1 marks failure; both success paths use 0.
            sendResult(1, "No address found");
        } else {
            if (!AppUtils.isFullAddressEnabled(this)) {
                sendResult(0, geoPlace.short_address_name);
            } else {
                sendResult(0, geoPlace.full_address_name);
            }
        }
    }

    /**
     * Relies on resultReceiver having been read from the current intent; the message goes under
     * the RESULT_DATA_KEY extra.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.live.weather.forecast.bestweatherwidget.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
