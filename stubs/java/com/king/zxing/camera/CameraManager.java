// Stand-in for zxing-lite's CameraManager, for its torch: setTorch turns the flash of the first
// camera that has one on or off and shows the torch view while it is on.
package com.king.zxing.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;

public class CameraManager {
    private final Context context;
    private final View torchView;

    public CameraManager(Context context, View torchView) {
        this.context = context;
        this.torchView = torchView;
    }

    public void setTorch(boolean on) {
        try {
            android.hardware.camera2.CameraManager m = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : m.getCameraIdList()) {
                if (Boolean.TRUE.equals(m.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    m.setTorchMode(id, on);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        if (torchView != null) torchView.setSelected(on);
    }
}
