/*
 * Shows a modal spinner. show builds a fresh dialog whenever none is visible and starts a rotate
 * animation on its image. dismiss stops the animation and drops the dialog, so the next show
 * rebuilds it. Subclasses adjust the dialog by overriding initDialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.log.KLog;

import com.cydalin.geo.R;

public class LoadingDialog {
    protected Dialog dialog;
    private ImageView loadingImage;
    private Animation rotateAnimation;
    public Context context;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    protected void initDialog() {
        dialog = new Dialog(context, R.style.picture_alert_dialog);
        dialog.setContentView(R.layout.dialog_process);
        dialog.setCanceledOnTouchOutside(false);//不可点击dialog外部dismiss对话框
    }

    //关闭loading
    public void dismiss() {
        try {
            if (rotateAnimation != null)
                rotateAnimation.cancel();
            if (null != dialog) {
                dialog.dismiss();
                // Clearing the reference lets show tell a closed dialog from an open one.
                dialog = null;
            }
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }

    //创建loading
    public Dialog show() {
        try {
            // A second show while the spinner is visible returns null and leaves the existing
            // spinner running.
            if (dialog != null && dialog.isShowing()) {
                return null;
            }
            initDialog();
            loadingImage = (ImageView) dialog.findViewById(R.id.dialog_img);
            rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);
            loadingImage.startAnimation(rotateAnimation);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
        return null;
    }

}
