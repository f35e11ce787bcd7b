/*
 * Wraps a toast that uses the bind_toast layout and is built lazily. initToast must run before
 * setToastGravity or showToast, because the toast stays null until then. Repeated initToast calls
 * reuse the first toast and its view.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cydalin.geo.R;

public class BindTipsToast {

    private Context context;
    private Toast toast = null;
    private TextView tipsView;

    private static final int bindTipsId = R.id.bind_tips;
    private static final int bindToastLayoutId = R.layout.bind_toast;

    public BindTipsToast(Context context) {
        this.context = context;
    }

    public void initToast() {
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(bindToastLayoutId, null, false);
            tipsView = (TextView) view.findViewById(bindTipsId);
            toast.setView(view);
        }
    }

    /**
     * Both offsets are fixed at zero, so only the anchor gravity changes where the toast appears.
     */
    public void setToastGravity(int gravity) {
        toast.setGravity(gravity, 0, 0);
    }

    public void showToast() {
        toast.show();
    }


}
