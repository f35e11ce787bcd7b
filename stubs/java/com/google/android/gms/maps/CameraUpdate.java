// Stand-in for Google Maps' CameraUpdate: turns the current camera and the map size into the next.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move { CameraPosition apply(CameraPosition c, int w, int h, float density); }

    final Move move;

    CameraUpdate(Move move) { this.move = move; }
}
