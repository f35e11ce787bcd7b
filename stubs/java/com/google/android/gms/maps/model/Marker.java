// Stand-in for Google Maps' Marker: a marker kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private float anchorU, anchorV, zIndex, rotation;
    private Object tag;

    public Marker(MarkerOptions o, Collection<Marker> owner) {
        this.owner = owner;
        // The draggable flag is not copied, and this marker has no drag state, unlike Maps'
        // Marker.
        position = o.position; icon = o.icon;
        anchorU = o.anchorU; anchorV = o.anchorV; zIndex = o.zIndex; rotation = o.rotation;
    }

    public void remove() { owner.remove(this); }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
