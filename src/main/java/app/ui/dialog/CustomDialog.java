/*
 * Dialog tied to an activity that sizes its own window from constructor flags. onCreate runs when
 * the dialog is first shown and applies the width, height and gravity to the window. show and
 * dismiss guard against a missing or finishing activity.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import app.log.KLog;

public class CustomDialog extends Dialog {

    private Activity activity;

    boolean fullWidth;

    boolean fullHeight;

    int gravity;

    public CustomDialog(@NonNull Activity context, @StyleRes int defStyleRes, boolean fullWidth, boolean fullHeight, int gravity) {
        super(context, defStyleRes);
        activity = context;
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        this.gravity = gravity;
    }

    public void applyWindowParams(boolean fullWidth, boolean fullHeight, int gravity) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Each flag chooses between filling the parent and wrapping the content; for example,
        // fullWidth true with fullHeight false gives a full-width strip placed by gravity.
        lp.width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravity;

        window.setAttributes(lp);
    }


    @Override
    public void dismiss() {
        try {
            if (activity != null)
                super.dismiss();
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }

    @Override
    public void show() {
        // If the activity is finishing, the show is skipped silently, so a caller can hold a
        // dialog that never appeared.
        if (activity != null && !activity.isFinishing())
            super.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyWindowParams(fullWidth, fullHeight, gravity);
    }
}
