// Stand-in for Google Play services location (play-services-location) FusedLocationProviderApi:
// requests location updates for a listener (see LocationServices.FusedLocationApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
