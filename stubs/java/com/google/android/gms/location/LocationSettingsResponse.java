// Stand-in for Play services' LocationSettingsResponse: the settings satisfied the request.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
