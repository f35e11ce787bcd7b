// Stand-in for Google Maps' Circle: a circle in metres kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> owner;
    private LatLng center;
    private float radius;
    private final int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private boolean visible = true;

    public Circle(CircleOptions o, Collection<Circle> owner) {
        this.owner = owner;
        center = o.center; radius = (float) o.radius; fillColor = o.fillColor; strokeColor = o.strokeColor;
        strokeWidth = o.strokeWidth;
    }

    public void remove() { owner.remove(this); }
    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    /** Float, as the app sets it from Location accuracies; setRadius(double) also fits. */
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setRadius(double radius) { this.radius = (float) radius; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
