/*
 * Builds and wires the app's modal dialogs from layouts. Each show method inflates a layout and
 * wraps it in a CustomDialog through createDialog, which also shows it immediately, then binds the
 * tv_confirm and tv_cancel buttons to a DialogListener. Callers pass a Context that must be an
 * Activity. The cast, the view lookups and the wiring run inside try blocks, so any failure is
 * logged and the method returns null or nothing. Confirm clicks hand the dialog to the listener,
 * and cancel clicks dismiss it before notifying. One shared instance is reached through
 * getInstance.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.log.KLog;

import com.cydalin.geo.R;

public class DialogFactory {

    private DialogFactory() {

    }

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
     * single instance is created lazily and class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final DialogFactory instance = new DialogFactory();

        static DialogFactory getInstance() {
            return instance;
        }
    }

    public static DialogFactory getInstance() {
        return SingletonHolder.getInstance();
    }


    /**
     * Callback contract for every dialog here. onConfirm receives the dialog and the entered text,
     * which is empty for non-input dialogs. onCancel runs after a cancel click has already
     * dismissed the dialog.
     */
    public interface DialogListener {
        void onConfirm(CustomDialog dialog, String content);

        void onCancel();

    }

    /**
     * Leaves the dialog open; the listener receives it and decides when to close it.
     */
    private static void onConfirmClick(DialogListener dialogListener, CustomDialog dialog, View view) {
        if (dialogListener != null)
            dialogListener.onConfirm(dialog, "");
    }

    private void onCancelClick(CustomDialog dialog, DialogListener dialogListener, View view) {
        dismissIfShowing(dialog);
        if (dialogListener != null)
            dialogListener.onCancel();
    }

    /**
     * Wired to the close icon of the edit dialog; emptying the text fires any attached watcher,
     * which then disables confirm.
     */
    private static void clearText(EditText editText, View view) {
        editText.setText("");
    }

    /**
     * Reads the text at click time, so the listener sees whatever the user typed; the dialog stays
     * open.
     */
    private static void onEditConfirmClick(DialogListener dialogListener, CustomDialog dialog, EditText editText, View view) {
        if (dialogListener != null)
            dialogListener.onConfirm(dialog, editText.getText().toString());
    }

    private void onEditCancelClick(CustomDialog dialog, DialogListener dialogListener, View view) {
        dismissIfShowing(dialog);
        if (dialogListener != null)
            dialogListener.onCancel();
    }

    /**
     * Used by the cancel button of the history-load-error dialog; the dialog is dismissed before
     * onCancel runs, so the listener sees it already closed.
     */
    private void onCancelAndDismiss(CustomDialog dialog, DialogListener dialogListener, View view) {
        dismissIfShowing(dialog);
        if (dialogListener != null)
            dialogListener.onCancel();
        dismissIfShowing(dialog);
    }

    /**
     * Single construction point for every dialog here. Taps outside cannot close it, the content
     * is set before show, and the dialog is returned already visible, so callers only need to wire
     * listeners.
     */
    @NonNull
    private CustomDialog createDialog(View view, Activity context, int style, boolean fullWidth, boolean fullHeight, int gravity) {
        CustomDialog dialog = new CustomDialog(context, style, fullWidth, fullHeight, gravity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        dialog.show();
        return dialog;
    }

    //****************** common input dialog *****************
    @NonNull
    public CustomDialog createInputDialog(View view, Activity context) {
        // Uses the input-mode style with a wrapped, centered window.
        return createDialog(view, context, R.style.Translucent_Dialog_DimEnabled_InputMode, false, false, Gravity.CENTER);
    }

    /**
     * Returns nothing, so the caller reaches the dialog only through the listener; the cancel
     * button always shows because hidden is passed as false.
     */
    public void showEditDialog(Context context, String title, String hint, int confirmResId, int cancelResId, boolean openWatcher, DialogListener dialogListener) {
        final CustomDialog dialog;
        try {
            View view = inflateView(context, R.layout.dialog_edit);
            dialog = createInputDialog(view, (Activity) context);
            setupEditDialog(context, title, hint, confirmResId, cancelResId, false, openWatcher, dialogListener, view, dialog);
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }

    public CustomDialog showHighSpeedDialog(Context context, DialogListener listener) {
        final CustomDialog dialog;
        try {
            // Full-screen notice with only a confirm button. Confirm notifies the listener first
            // and then dismisses, so the listener still receives the open dialog.
            View view = inflateView(context, R.layout.dialog_high_speed);
            dialog = createFullDialog(view, (Activity) context, true, true, Gravity.CENTER);
            // Looked up on the dialog rather than on the inflated view; this works because
            // setContentView has already attached the view.
            View btnConfirm = dialog.findViewById(R.id.tv_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onConfirm(dialog, "");
                    dismissIfShowing(dialog);
                }
            });
            return dialog;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
        return null;
    }

    public CustomDialog showHistoryLoadErrorDialog(Context context, DialogListener listener) {
        final CustomDialog dialog;
        try {
            View view = inflateView(context, R.layout.dialog_history_data_load_error);
            dialog = createFullDialog(view, (Activity) context, true, true, Gravity.CENTER);
            View btnConfirm = dialog.findViewById(R.id.tv_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onConfirm(dialog, "");
                    dismissIfShowing(dialog);
                }
            });
            // Unlike the other full-screen notices, this one also wires a cancel button, which
            // dismisses before calling onCancel.
            View btnCancel = dialog.findViewById(R.id.tv_cancel);
            btnCancel.setOnClickListener(view1 -> onCancelAndDismiss(dialog, listener, view1));
            return dialog;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
        return null;
    }

    public CustomDialog showUnknownLocationDialog(Context context, DialogListener listener) {
        final CustomDialog dialog;
        try {
            // Same confirm-then-dismiss flow as the high-speed notice, with its own layout.
            View view = inflateView(context, R.layout.dialog_unknown_location);
            dialog = createFullDialog(view, (Activity) context, true, true, Gravity.CENTER);
            View btnConfirm = dialog.findViewById(R.id.tv_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onConfirm(dialog, "");
                    dismissIfShowing(dialog);
                }
            });
            return dialog;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
        return null;
    }

    /**
     * Dimmed, with size set by the flags; gravity only matters on an axis left at wrap content,
     * for example Gravity.CENTER with fullWidth true centers the window vertically.
     */
    @NonNull
    public CustomDialog createFullDialog(View view, Activity context, boolean fullWidth, boolean fullHeight, int gravity) {
        return createStyledDialog(view, context, R.style.Translucent_Dialog_DimEnabled, fullWidth, fullHeight, gravity);
    }

    @NonNull
    public CustomDialog createBottomDialog(View view, Activity context) {
        // Wrapped in both directions and anchored to the bottom edge.
        return createStyledDialog(view, context, R.style.Translucent_Dialog_DimEnabled, false, false, Gravity.BOTTOM);
    }

    @NonNull
    public CustomDialog createStyledDialog(View view, Activity context, int dimEnabled, boolean fullWidth, boolean fullHeight, int gravity) {
        return createDialog(view, context, dimEnabled, fullWidth, fullHeight, gravity);
    }


    //****************** common dialog *****************
    @NonNull
    public CustomDialog createCommonDialog(View view, Activity context) {
        return createStyledDialog(view, context, R.style.Translucent_Dialog_DimEnabled, false, false, Gravity.CENTER);
    }

    /**
     * Unlike showDialog, this highlights confirm with the accent color and the delete-style
     * background, and returns nothing.
     */
    public void showSimpleDialog(Context context, String title, String content, int confirmResId, int cancelResId, DialogListener dialogListener) {
        final CustomDialog dialog;
        try {
            View view = inflateView(context, R.layout.dialog_common);
            dialog = createCommonDialog(view, (Activity) context);
            setupCommonDialog(context, title, content, confirmResId, cancelResId, false, true, dialogListener, view, dialog);
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }

    /**
     * Keeps the cancel button visible by passing hidden as false.
     */
    public CustomDialog showDialog(Context context, String title, String content, int confirmResId, int cancelResId, DialogListener dialogListener) {
         return  showDialogWithFlag(context, title, content, confirmResId, cancelResId,false, dialogListener);
    }

    /**
     * With hidden true the cancel button is removed and cancelResId is never read.
     */
    public CustomDialog showDialogWithFlag(Context context, String title, String content, int confirmResId, int cancelResId,boolean hidden, DialogListener dialogListener) {
        final CustomDialog dialog;
        try {
            View view = inflateView(context, R.layout.dialog_common);
            dialog = createCommonDialog(view, (Activity) context);
            setupCommonDialog(context, title, content, confirmResId, cancelResId,hidden, false, dialogListener, view, dialog);
            return dialog;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
        return null;
    }

    /**
     * Inflating with a null root drops the layout attributes of the layout's own root; the window
     * sizing in CustomDialog governs the size instead.
     */
    private View inflateView(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }


    /**
     * Null-tolerant wrapper; CustomDialog.dismiss itself logs any exception.
     */
    private void dismissIfShowing(CustomDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    //****************** common dialog *****************
    private void setupCommonDialog(Context context, String title, String content, int confirmResId, int cancelResId,boolean hidden, boolean highLight, DialogListener dialogListener, View view, CustomDialog dialog) {
        // The layout must provide all four ids. A missing one makes a later call throw, and the
        // calling show method logs that failure.
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_tips);
        TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView btnConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        if (highLight) {
            btnConfirm.setTextColor(ContextCompat.getColor(context, R.color.color_accent));
            btnConfirm.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_button_dialog_delete));
        }

        // An empty or null title sets the title row to GONE, so no blank space remains.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        }
        tvTitle.setText(title);
        tvContent.setText(content);
        btnConfirm.setText(context.getResources().getString(confirmResId));
        if (hidden) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setText(context.getResources().getString(cancelResId));
        }

        btnConfirm.setOnClickListener(view1 -> onConfirmClick(dialogListener, dialog, view1));
        btnCancel.setOnClickListener(view1 -> onCancelClick(dialog, dialogListener, view1));
    }

    private void setupEditDialog(Context context, String title, String hint, int confirmResId, int cancelResId, boolean hidden, boolean openWatcher, DialogListener dialogListener, View view, CustomDialog dialog) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        EditText etContent = (EditText) view.findViewById(R.id.edit_text);
        TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView btnConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        View imgEditClose = (View) view.findViewById(R.id.image_edit_close);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            etContent.setBackgroundResource(R.drawable.bg_edttext_selector_low); //6.0以下系统使用单独的输入框背景
        }
        imgEditClose.setOnClickListener(view1 -> clearText(etContent, view1));

        // The watcher is registered before setText(hint) below, so that call already fires it. An
        // empty hint therefore leaves confirm disabled from the start, and a non-empty one leaves
        // it enabled.
        if (openWatcher) {
            etContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    if (text.isEmpty()) {
                        btnConfirm.setEnabled(false);
                    } else {
                        btnConfirm.setEnabled(true);
                    }
                }
            });
        }
        tvTitle.setText(title);
        // The hint argument is set as real text, not as a placeholder, so confirming without edits
        // returns it unchanged.
        etContent.setText(hint);
        btnConfirm.setText(context.getResources().getString(confirmResId));
        etContent.requestFocus();
        if (hidden) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setText(context.getResources().getString(cancelResId));
        }
        btnConfirm.setOnClickListener(view1 -> onEditConfirmClick(dialogListener, dialog, etContent, view1));
        btnCancel.setOnClickListener(view1 -> onEditCancelClick(dialog, dialogListener, view1));
    }

    /**
     * Another full-screen notice with the same confirm-then-dismiss flow and no cancel button to
     * wire.
     */
    public CustomDialog showHardBrakingDialog(Context context, DialogListener listener) {
        final CustomDialog dialog;
        try {
            View view = inflateView(context, R.layout.dialog_hard_braking);
            dialog = createFullDialog(view, (Activity) context, true, true, Gravity.CENTER);
            View btnConfirm = dialog.findViewById(R.id.tv_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onConfirm(dialog, "");
                    dismissIfShowing(dialog);
                }
            });
            return dialog;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
        return null;
    }

}
