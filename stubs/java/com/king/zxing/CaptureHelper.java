// Stand-in for zxing-lite 1.x's CaptureHelper. There is no camera preview to decode here, so no
// text is ever scanned; it keeps the screen's views, callback and torch. The app calls the
// lifecycle by short names: p() create, u() resume, r() pause, q() destroy; g() the torch.
package com.king.zxing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import camera.TorchController;

public class CaptureHelper {
    private final TorchController torch;
    private OnCaptureCallback callback;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View torchView) {
        torch = new TorchController(activity, torchView);
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback callback) {
        this.callback = callback;
        return this;
    }

    public void p() {
    }

    public void u() {
    }

    public void r() {
        torch.setTorch(false);
    }

    public void q() {
        callback = null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public TorchController g() {
        return torch;
    }
}
