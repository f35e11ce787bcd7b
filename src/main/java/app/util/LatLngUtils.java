package app.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class LatLngUtils {
    /** Centre of the bounding box of the points (nulls skipped); null when there are none. */
    public static LatLng boundsCenter(List<LatLng> points) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        boolean any = false;
        for (LatLng p : points) {
            if (p == null) continue;
            any = true;
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        return any ? new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2) : null;
    }

    /** Largest distance in metres from center to any of the points. */
    public static float maxDistanceFrom(List<LatLng> points, LatLng center) {
        float max = 0;
        float[] d = new float[1];
        for (LatLng p : points) {
            if (p == null) continue;
            Location.distanceBetween(center.latitude, center.longitude, p.latitude, p.longitude, d);
            max = Math.max(max, d[0]);
        }
        return max;
    }

    /** Mean position of the points. */
    public static LatLng averageLatLng(List<LatLng> points) {
        double lat = 0, lng = 0;
        for (LatLng p : points) {
            lat += p.latitude;
            lng += p.longitude;
        }
        return new LatLng(lat / points.size(), lng / points.size());
    }

    /** A copy of the first fix moved to the mean position of all fixes. */
    public static Location averageLocation(List<Location> locations) {
        double lat = 0, lng = 0;
        for (Location l : locations) {
            lat += l.getLatitude();
            lng += l.getLongitude();
        }
        Location result = new Location(locations.get(0));
        result.setLatitude(lat / locations.size());
        result.setLongitude(lng / locations.size());
        return result;
    }
}
