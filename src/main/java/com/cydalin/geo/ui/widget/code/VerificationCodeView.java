/*
 * Builds a centred row of TextView boxes and lays a full-size, invisible EditText over it, so taps
 * and typing go to the EditText. Every text change passes through the TextWatcher to
 * onContentChanged. That method repaints the boxes from the text and then calls the listener. The
 * EditText is capped at one character per box, so its text length is both the number of filled
 * boxes and the index of the next box.
 */
package com.cydalin.geo.ui.widget.code;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydalin.geo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of icv_et_number code boxes. One transparent EditText over the row takes the typing; each
 * box shows one character. The listener hears every change, deletions, and when the row is full.
 */
public class VerificationCodeView extends FrameLayout {

    /** Callers override the names they use; the rest do nothing. */
    public interface InputCompleteListener {
        /**
         * The callbacks come in pairs that share a meaning under two names, and both members of a
         * pair are called each time.
         */
        default void inputChanged() {}
        default void onInputChanged() {}
        default void deleteContent() {}
        default void onInputCleared() {}
        default void onInputIncomplete() {}
        default void inputComplete() {}
        default void onInputComplete() {}
    }

    private final List<TextView> boxes = new ArrayList<>();
    private final EditText editText;
    private InputCompleteListener listener;
    /**
     * These are drawable resource ids, where 0 means none; a box whose chosen background is 0
     * keeps whatever background it already has.
     */
    private final int bgNormal;
    private final int bgFocus;

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeView);
        // The box count defaults to 6. A missing width or height makes each box wrap its content,
        // and a missing text size keeps the TextView default.
        int number = a.getInt(R.styleable.VerificationCodeView_icv_et_number, 6);
        int w = a.getDimensionPixelSize(R.styleable.VerificationCodeView_icv_et_width, LinearLayout.LayoutParams.WRAP_CONTENT);
        int h = a.getDimensionPixelSize(R.styleable.VerificationCodeView_icv_et_height, LinearLayout.LayoutParams.WRAP_CONTENT);
        int color = a.getColor(R.styleable.VerificationCodeView_icv_et_text_color, Color.BLACK);
        float size = a.getDimension(R.styleable.VerificationCodeView_icv_et_text_size, 0f);
        bgNormal = a.getResourceId(R.styleable.VerificationCodeView_icv_et_bg_normal, 0);
        bgFocus = a.getResourceId(R.styleable.VerificationCodeView_icv_et_bg_focus, bgNormal);
        Drawable divider = a.getDrawable(R.styleable.VerificationCodeView_icv_et_divider_drawable);
        a.recycle();

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        if (divider != null) {
            row.setDividerDrawable(divider);
            row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        for (int i = 0; i < number; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(color);
            if (size > 0) box.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            boxes.add(box);
            row.addView(box, new LinearLayout.LayoutParams(w, h));
        }
        // The EditText is added after the row, so it is drawn over the boxes and receives the
        // touches.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        editText = new EditText(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(number)});
        editText.addTextChangedListener(new TextWatcher() {
            private int before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length before the edit lets afterTextChanged detect a deletion. A change
                // counts as a deletion only when the text got shorter, so replacing one character
                // with another is not a deletion.
                before = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int b, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onContentChanged(s.length() < before);
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showBoxes();
    }

    private void showBoxes() {
        CharSequence text = editText.getText();
        for (int i = 0; i < boxes.size(); i++) {
            TextView box = boxes.get(i);
            box.setText(i < text.length() ? String.valueOf(text.charAt(i)) : "");
            // The box at the index equal to the text length gets the focus background. With 6
            // boxes and "12", box 2 is highlighted; when all 6 are filled no index matches, so no
            // box is.
            int bg = i == text.length() ? bgFocus : bgNormal;
            if (bg != 0) box.setBackgroundResource(bg);
        }
    }

    private void onContentChanged(boolean deleted) {
        showBoxes();
        InputCompleteListener l = listener;
        // The boxes are repainted even when no listener is set.
        if (l == null) return;
        l.inputChanged();
        l.onInputChanged();
        if (deleted) {
            l.deleteContent();
            l.onInputCleared();
        }
        // Exactly one of complete or incomplete follows every change. Deleting from a full
        // 6-character code calls inputChanged, onInputChanged, deleteContent, onInputCleared and
        // then onInputIncomplete.
        if (editText.length() == boxes.size()) {
            l.inputComplete();
            l.onInputComplete();
        } else {
            l.onInputIncomplete();
        }
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    public String getInputContent() {
        return editText.getText().toString();
    }

    public void clearInput() {
        // Setting the text runs the watcher, so clearing a filled code repaints the boxes and
        // reports both a deletion and an incomplete code.
        editText.setText("");
    }

    public void clearInputContent() {
        clearInput();
    }

    /** Starts with an empty code. */
    public void initInput() {
        clearInput();
    }

    public void prepareInput() {
        clearInput();
    }

    public void showSoftInput() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
    }

    /**
     * Focus goes to the EditText before the keyboard is requested, since the keyboard is shown for
     * that view.
     */
    public void focusInput() {
        editText.requestFocus();
        showSoftInput();
    }
}
