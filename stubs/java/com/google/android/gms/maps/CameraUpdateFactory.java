// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private CameraUpdateFactory() {}

    static float clamp(float zoom) { return zoom > MIN_ZOOM ? Math.min(MAX_ZOOM, zoom) : MIN_ZOOM; }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(p.target, clamp(p.zoom), p.tilt, p.bearing));
    }

    public static CameraUpdate newLatLng(LatLng p) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(p, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng p, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(p, clamp(zoom), c.tilt, c.bearing));
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(c.target, clamp(c.zoom + amount), c.tilt, c.bearing));
    }

    /**
     * Applied before the map has been laid out (zero width or height), fit gets a scale of zero or
     * below and clamp turns it into zoom 2; Google Maps throws IllegalStateException instead.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate((c, w, h, d) -> fit(b, w, h, padding, d));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int width, int height, int padding) {
        return new CameraUpdate((c, w, h, d) -> fit(b, width, height, padding, d));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    private static CameraPosition fit(LatLngBounds b, int w, int h, int padding, float d) {
        double dx = Projection.x(b.northeast.longitude) - Projection.x(b.southwest.longitude);
        double dy = Projection.y(b.southwest.latitude) - Projection.y(b.northeast.latitude);
        double scale = Math.min((w - 2.0 * padding) / dx, (h - 2.0 * padding) / dy) / (256 * d);
        return new CameraPosition(b.getCenter(), clamp((float) (Math.log(scale) / Math.log(2))), 0, 0);
    }
}
