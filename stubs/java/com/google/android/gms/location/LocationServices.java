// Stand-in for Play services' LocationServices: clients that hand on to android.location.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return new FusedLocationProviderClient(context); }

    public static SettingsClient getSettingsClient(Context context) { return new SettingsClient(context); }

    public static GeofencingClient getGeofencingClient(Context context) { return new GeofencingClient(context); }
}
