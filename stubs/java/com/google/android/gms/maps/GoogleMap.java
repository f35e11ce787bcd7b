// Stand-in for Google Maps' GoogleMap, a renderer that draws nothing: it keeps the markers, circles,
// polylines and camera the app sets, answers projections, and calls the camera listeners after
// each camera change. A tap on its view goes to the marker under it, else to the map click listener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildings = true, indoor = true;
    private OnMarkerClickListener markerClick;
    private OnMapClickListener mapClick;
    private OnCameraMoveStartedListener moveStarted;
    private OnCameraMoveListener move;
    private OnCameraIdleListener idle;

    GoogleMap(View view) { attach(view); }

    void attach(View v) {
        view = v;
        // Every touch is consumed and only ACTION_UP acts, as a tap, so the map never pans or
        // zooms by gesture whatever UiSettings holds, unlike Google Maps.
        v.setOnTouchListener((x, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) tap(new Point((int) e.getX(), (int) e.getY()));
            return true;
        });
    }

    private void tap(Point p) {
        Projection pr = getProjection();
        float slop = 24 * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            Point q = pr.toScreenLocation(m.getPosition());
            if (m.isVisible() && Math.hypot(q.x - p.x, q.y - p.y) <= slop) {
                // With no listener, or with a listener that returns false, the camera centres on
                // the marker but no info window opens, unlike Google Maps.
                if (markerClick == null || !markerClick.onMarkerClick(m)) moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                return;
            }
        }
        if (mapClick != null) mapClick.onMapClick(pr.fromScreenLocation(p));
    }

    public Projection getProjection() { return new Projection(camera, width(), height(), density()); }

    private float density() { return view.getResources().getDisplayMetrics().density; }
    /**
     * Before layout the display size is used, where Google Maps throws IllegalStateException for
     * newLatLngBounds without a map size.
     */
    private int width() { return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels; }
    private int height() { return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels; }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) { animateCamera(update, null); }

    public void animateCamera(CameraUpdate update) { animateCamera(update, null); }

    /**
     * durationMs is ignored: the camera jumps at once and onCancel is never called, unlike Google
     * Maps, which animates and may cancel.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) { animateCamera(update, callback); }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        camera = update.move.apply(camera, width(), height(), density());
        handler.post(() -> {
            if (moveStarted != null) moveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (move != null) move.onCameraMove();
            if (idle != null) idle.onCameraIdle();
            if (callback != null) callback.onFinish();
        });
    }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o, markers);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions o) {
        Circle c = new Circle(o, circles);
        circles.add(c);
        return c;
    }

    public Polyline addPolyline(PolylineOptions o) {
        Polyline l = new Polyline(o, polylines);
        polylines.add(l);
        return l;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isBuildingsEnabled() { return buildings; }
    public void setBuildingsEnabled(boolean on) { buildings = on; }
    public boolean isIndoorEnabled() { return indoor; }
    public void setIndoorEnabled(boolean on) { indoor = on; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStarted = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { move = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { idle = l; }

    /** Nothing is drawn, so the map counts as loaded as soon as the main thread is free. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback c) { if (c != null) handler.post(c::onMapLoaded); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1, REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }
}
