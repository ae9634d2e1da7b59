// Stand-in for Google Play services location (play-services-location) LocationServices: the API
// token and FusedLocationApi, whose fixes come from Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusedApi();
}
