// Part of the Google Play services location stand-in (not a class of the real library): the
// FusedLocationApi behind LocationServices, fed by Android's LocationManager. A request listens to
// the enabled providers (network ones; GPS too for PRIORITY_HIGH_ACCURACY; never passive), on the
// main thread, and relays fixes to the listener until it has had getNumUpdates() of them, the
// same listener asks again, or its client is disconnected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

final class LocationManagerFusedApi implements FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager manager = locationManager(client);
        android.location.LocationListener relay = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                boolean connected = client.isConnected();
                if (!connected || ++delivered >= request.getNumUpdates()) {
                    manager.removeUpdates(this);
                    relays.remove(listener, this);
                }
                if (connected) listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        relays.put(listener, relay);
        boolean gpsWanted = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                    && (gpsWanted || !LocationManager.GPS_PROVIDER.equals(provider))) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, relay, Looper.getMainLooper());
            }
        }
    }

    private void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) locationManager(client).removeUpdates(relay);
    }
}
