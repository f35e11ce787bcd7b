// Stand-in for Google Maps' Projection: web Mercator with 256 dp tiles around the camera target
// at the screen centre (tilt and bearing are not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world, cx, cy;
    private final int w, h;

    Projection(CameraPosition c, int w, int h, float density) {
        this.w = w;
        this.h = h;
        world = 256 * density * Math.pow(2, c.zoom);
        cx = x(c.target.longitude) * world;
        cy = y(c.target.latitude) * world;
    }

    /** Longitude as a share of the world's width, 0..1. */
    static double x(double lng) { return (lng + 180) / 360; }

    /** Latitude as a share of the world's height, 0 at the top. */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public LatLng fromScreenLocation(Point p) {
        double x = (cx + p.x - w / 2.0) / world, y = (cy + p.y - h / 2.0) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(x(p.longitude) * world - cx + w / 2.0), (int) Math.round(y(p.latitude) * world - cy + h / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nl = fromScreenLocation(new Point(0, h)), nr = fromScreenLocation(new Point(w, h));
        LatLng fl = fromScreenLocation(new Point(0, 0)), fr = fromScreenLocation(new Point(w, 0));
        return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
    }
}
