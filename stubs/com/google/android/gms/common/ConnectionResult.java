// Stand-in for Google Play services (play-services-base) ConnectionResult: the result of a
// connection; the stand-in client always connects, so only SUCCESS is used.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
