// Stand-in for zxing-lite's camera manager torch control (short name used by the app): turns the
// flash of the first camera that has one on or off and shows the torch view while it is on.
package camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

public class TorchController {
    private final Context context;
    private final View torchView;

    public TorchController(Context context, View torchView) {
        this.context = context;
        this.torchView = torchView;
    }

    public void setTorch(boolean on) {
        try {
            CameraManager m = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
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
