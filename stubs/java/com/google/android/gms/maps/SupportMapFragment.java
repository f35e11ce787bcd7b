// Stand-in for Google Maps' SupportMapFragment: a fragment showing a plain view, with one GoogleMap
// that getMapAsync hands over on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = new FrameLayout(inflater.getContext());
        if (map == null) map = new GoogleMap(v); else map.attach(v);
        deliver();
        return v;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<OnMapReadyCallback> now = new ArrayList<>(waiting);
            waiting.clear();
            for (OnMapReadyCallback c : now) c.onMapReady(map);
        });
    }
}
