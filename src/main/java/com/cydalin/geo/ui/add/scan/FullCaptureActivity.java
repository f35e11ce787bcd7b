/*
 * Camera scanning screen built on the zxing CaptureHelper. onCreate inflates the layout, and
 * initViews finds the preview surface, viewfinder and torch views through overridable id getters
 * and then builds the helper. Each lifecycle and touch event is forwarded to that helper. A
 * separate light-switch image toggles the torch through the helper's CameraManager.
 */
package com.cydalin.geo.ui.add.scan;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.cydalin.geo.R;
import com.cydalin.geo.ui.BaseActivity;

import com.king.zxing.camera.CameraManager;

public class FullCaptureActivity extends BaseActivity implements OnCaptureCallback {
    private CaptureHelper captureManager;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private View torchView;
    ImageView lightSwitch;
    Context context;
    boolean torchOn = false;

    /**
     * Returning false skips setContentView for the given layout id.
     */
    public boolean shouldSetContentView(int layoutId) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (shouldSetContentView(layoutId)) {
            setContentView(layoutId);
        }
        // initViews creates captureManager, so it must run before captureManager.onCreate, which
        // would otherwise dereference a null field.
        initViews();
        captureManager.onCreate();
        context = this;
        lightSwitch = findViewById(R.id.switch_light);
        lightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The torch takes the flipped flag, so the first tap calls setTorch(true).
                getTorchController().setTorch(!torchOn);
                // Flipped only after the call, so torchOn records the state that was just
                // requested.
                torchOn ^= true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    /**
     * Scan text is not handled here; the method only returns false.
     */
    @Override
    public boolean onResultCallback(String result) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper sees every touch first; the returned value comes from the default handling.
        captureManager.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public CameraManager getTorchController(){
        return captureManager.getCameraManager();
    }
    public int getTorchViewId() {
        return R.id.ivTorch;
    }

    /**
     * 布局文件
     */
    public int getLayoutId() {
        return R.layout.zxl_capture;
    }

    public int getSurfaceViewId() {
        return R.id.surfaceView;
    }

    public int getViewfinderId() {
        return R.id.viewfinderView;
    }

    /**
     * 初始化 CaptureHelper
     */
    public void initCaptureManager() {
        captureManager = new CaptureHelper(this, surfaceView, viewfinderView, torchView);
        captureManager.setOnCaptureCallback(this);
    }

    public void initViews() {
        surfaceView = findViewById(getSurfaceViewId());
        int viewfinderId = getViewfinderId();
        // An id of 0 means the view is absent; the field then stays null and null is passed to the
        // helper.
        if (0 != viewfinderId) {
            viewfinderView = findViewById(viewfinderId);
        }
        int torchId = getTorchViewId();
        if (0 != torchId) {
            torchView = findViewById(torchId);
            // The helper's torch view starts hidden; the separate switch_light image drives the
            // torch on this screen.
            torchView.setVisibility(View.INVISIBLE);
        }
        initCaptureManager();
    }
}
