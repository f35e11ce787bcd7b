/*
 * Receives locations: single cached fixes through onLocationFound and streamed updates through
 * onLocationChanged.
 */
package app.location;

import android.location.Location;

public interface LocationReceiver
{

    void onLocationFound(Location location);

    void onLocationChanged(Location location);
}
