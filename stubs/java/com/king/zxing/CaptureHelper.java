// Stand-in for zxing-lite 1.x's CaptureHelper. There is no camera preview to decode here, so no
// text is ever scanned; it keeps the screen's views, callback and torch.
package com.king.zxing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import com.king.zxing.camera.CameraManager;

public class CaptureHelper {
    private final CameraManager torch;
    private OnCaptureCallback callback;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View torchView) {
        torch = new CameraManager(activity, torchView);
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback callback) {
        this.callback = callback;
        return this;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
        torch.setTorch(false);
    }

    public void onDestroy() {
        callback = null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public CameraManager getCameraManager() {
        return torch;
    }
}
