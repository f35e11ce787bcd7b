/*
 * Static helpers that show one custom toast at a time. Every call cancels the previous toast held
 * in currentToast, inflates layout_toast, and fills in its text, optional success mark and error
 * background before showing a new toast. The simpler entry points all lead into showCustomToast.
 * Any failure is logged and null is returned.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import app.log.KLog;

import com.cydalin.geo.R;

public abstract class ToastUtil {

    /**
     * Holds only the latest toast so the next call can cancel it before showing its own.
     */
    private static Toast currentToast;

    public static Toast showResToast(Context context, int resId, int gravity) {
        return ToastUtil.showToast(context, context.getString(resId), gravity);
    }

    public static Toast showToast(Context context, String text, int gravity) {
        return showToastWithDuration(context, text, gravity, false, false);
    }


    public static Toast showCustomToast(Context context, String text,
                                        int duration, int gravity, boolean success, boolean hidden) {
        try {
            View view = View.inflate(context, R.layout.layout_toast, null);
            TextView textView = (TextView) view.findViewById(R.id.text_toast);
            textView.setText(text);
            if (Objects.nonNull(currentToast)) {
                currentToast.cancel();
            }

            View view_ok = view.findViewById(R.id.toast_ok);
            if (success) {
                view_ok.setVisibility(View.VISIBLE);
            } else {
                view_ok.setVisibility(View.GONE);
            }
            // The hidden flag swaps the root background for the error shape; it does not hide the
            // toast.
            if(hidden){
                view.findViewById(R.id.layout_root).setBackgroundResource(R.drawable.shape_toast_bg_error_10);
            }

            currentToast = new Toast(context);
            currentToast.setGravity(gravity, 0, 0);
            currentToast.setDuration(duration);
            currentToast.setView(view);
            currentToast.show();
            return currentToast;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
         return  null;
    }

    public static Toast showToastWithDuration(Context context, String text, int gravity, boolean success, boolean hidden) {
        return showCustomToast(context, text, 16, gravity, success,hidden);
    }
}
