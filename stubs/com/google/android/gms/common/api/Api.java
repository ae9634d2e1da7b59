// Stand-in for Google Play services (play-services-base) Api: the token of an API a client is
// built with (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
