// Stand-in for Google Maps' UiSettings: keeps the switches the app sets.
package com.google.android.gms.maps;

/**
 * The switches are only stored and GoogleMap reads none of them, unlike Google Maps, where they
 * enable or disable gestures and controls.
 */
public final class UiSettings {
    private boolean zoomControls, mapToolbar = true, scroll = true, zoom = true, tilt = true, rotate = true, scrollDuringRotateOrZoom = true;

    UiSettings() {}

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public void setMapToolbarEnabled(boolean on) { mapToolbar = on; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setScrollGesturesEnabled(boolean on) { scroll = on; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setZoomGesturesEnabled(boolean on) { zoom = on; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setTiltGesturesEnabled(boolean on) { tilt = on; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean on) { rotate = on; }
    public boolean isScrollGesturesEnabledDuringRotateOrZoom() { return scrollDuringRotateOrZoom; }
    public void setScrollGesturesEnabledDuringRotateOrZoom(boolean on) { scrollDuringRotateOrZoom = on; }
    public boolean isAllGesturesEnabled() { return scroll && zoom && tilt && rotate; }
    public void setAllGesturesEnabled(boolean on) { scroll = zoom = tilt = rotate = on; }
}
