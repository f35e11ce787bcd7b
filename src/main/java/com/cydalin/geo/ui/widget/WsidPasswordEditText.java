/*
 * Wraps an inflated EditText and an icon in a frame and gives the icon one of two jobs, read from
 * XML attributes. In password mode, the default, each click on the icon flips the text between
 * masked and plain and swaps the eye image. Otherwise the icon clears the text and is shown only
 * while there is text, and it is hidden when focus is lost. The constructor reads the hint and
 * flags and sets up focus handling, while the click and text listeners are attached in
 * onFinishInflate. Typing any text replaces an error background with the normal one.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.cydalin.geo.R;

import java.util.Locale;

import app.log.KLog;

public class WsidPasswordEditText extends FrameLayout {

    private EditText inputEditText;
    private ImageView deleteIcon;

    /**
     * Counts icon clicks in password mode: odd counts show plain text and even counts mask it.
     */
    private int toggleCount = 0;
    /**
     * Set once from the isPassword attribute, default true, and read by every listener at event
     * time.
     */
    private boolean passwordMode = true;
    private boolean required = false;

    public WsidPasswordEditText(Context context) {
        this(context, null);
    }

    /**
     * Replaced by the normal background as soon as the text becomes non-empty; see onTextChanged.
     */
    public void setErrorBackground() {
        inputEditText.setBackgroundResource(R.drawable.wsid_edittext_error);
    }

    public void setNormalBackground() {
        inputEditText.setBackgroundResource(R.drawable.wsid_edttext_selector);
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public String getInputText(){
        return inputEditText.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only after this view is inflated from XML; the click listener and the text watcher
        // are attached here and not in the constructor.
        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordMode) {
                    toggleCount++;
                    // The first click (count 1) reveals the text, the second masks it again, and
                    // so on.
                    if (toggleCount % 2 != 0) {
                        // modify to text
                        inputEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        deleteIcon.setImageResource(R.drawable.wsid_selector_eye_on);
                    } else {
                        // modify to password
                        inputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        deleteIcon.setImageResource(R.drawable.wsid_selector_eye_off);
                    }
                } else {
                    // delete the input.
                    inputEditText.setText("");
                }
                // Changing the transformation or clearing the text can move the cursor, so it is
                // put back at the end; after a clear the length is 0.
                inputEditText.setSelection(inputEditText.length());
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text keeps whatever background is set, so an error shown on an empty field
                // stays.
                if (!TextUtils.isEmpty(s)) {
                    inputEditText.setBackgroundResource(R.drawable.wsid_edttext_selector);
                }
                // In clear mode the icon follows the text here without checking focus, unlike the
                // focus listener.
                if (!passwordMode) {
                    if (s.length() > 0) {
                        deleteIcon.setVisibility(VISIBLE);
                    } else {
                        deleteIcon.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public WsidPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater from = LayoutInflater.from(context);
        // Attaches the layout as children of this frame; the two views looked up next must exist
        // in it.
        from.inflate(R.layout.wsid_widget_icon_edittext, this, true);

        inputEditText = findViewById(R.id.custom_widget_input);
        deleteIcon = findViewById(R.id.custom_widget_delete);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconEditTextView);
        CharSequence text1 = typedArray.getText(R.styleable.IconEditTextView_edtHint);
        boolean isHideIcon = typedArray.getBoolean(R.styleable.IconEditTextView_isHideIcon, false);
        // isPassword defaults to true, while isRequired and isHideIcon default to false.
        passwordMode = typedArray.getBoolean(R.styleable.IconEditTextView_isPassword, true);
        required = typedArray.getBoolean(R.styleable.IconEditTextView_isRequired, false);
        typedArray.recycle();
        // An empty or missing hint leaves the layout's own hint in place.
        if(!TextUtils.isEmpty(text1)){
            // mark a required field with a leading asterisk.
            if(required) {
                // A required hint "Password" becomes "*Password", with only the asterisk in the
                // error color on a transparent background; if building the styled hint throws, the
                // plain string is used.
                String input = "*" + text1;
                try {
                    SpannableString style = new SpannableString(input);
                    style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.wsid_error_color)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, android.R.color.transparent)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inputEditText.setHint(style);
                } catch (Exception e) {
                    inputEditText.setHint(input);
                }
            }
            else
                inputEditText.setHint(text1);
        }
        if(isHideIcon){
            inputEditText.setPadding(0,0,0,0);
        }
        if(!passwordMode){
            // Clear mode starts with the icon hidden and set to the clear image, and switches the
            // field to plain text input.
            deleteIcon.setVisibility(GONE);
            deleteIcon.setImageResource(R.drawable.wsid_selector_clear);
            inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        String language = Locale.getDefault().getLanguage();
        // Right alignment for an Arabic default locale; other locales keep the layout's gravity.
        if ("ar".equals(language.toLowerCase())) {
            inputEditText.setGravity(Gravity.RIGHT);
        }

        inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                KLog.info("hasFocus=" + hasFocus);
                // Password mode ignores focus; in clear mode the icon shows only while the field
                // is focused and has text.
                if (!passwordMode) {
                    String value = inputEditText.getText().toString();
                    if ((value.length() > 0) && hasFocus) {
                        deleteIcon.setVisibility(VISIBLE);
                    } else {
                        deleteIcon.setVisibility(GONE);
                    }
                }

            }
        });

    }

    public void setInputType(int inputType) {
        inputEditText.setInputType(inputType);
    }

    /**
     * Replaces any existing filters with just this length limit.
     */
    public void setMaxLength(int length) {
        InputFilter lengthFilter = new InputFilter.LengthFilter(length);
        inputEditText.setFilters(new InputFilter[]{lengthFilter});
    }

    public void setText(String text){
        inputEditText.setText(text);
    }

    /**
     * Builds through the two-argument constructor, so inflation and attribute reading are the same
     * as for XML use.
     */
    public WsidPasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

}
