// Stand-in for zxing-lite 1.x's OnCaptureCallback: gets each decoded text; true means handled.
package com.king.zxing;

public interface OnCaptureCallback {
    boolean onResultCallback(String result);
}
