/*
 * Loading dialog that the back key cannot close, set after the base class builds the dialog.
 */
package app.ui.dialog;

import android.content.Context;

public final class NonCancelableLoadingDialog extends LoadingDialog {
    public NonCancelableLoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }
}
