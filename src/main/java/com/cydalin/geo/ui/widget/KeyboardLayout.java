/*
 * After every draw, hides or shows the child layout_keyboard_hide depending on whether the child
 * layout_keyboard_show still ends above this layout's bottom on screen. The hide view's height and
 * this layout's height are recorded the first time the hide view is visible. The hide view is
 * removed once the gap reaches zero, and it returns only when the gap exceeds its recorded height
 * and the layout is back to its recorded height.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cydalin.geo.R;

import app.log.KLog;

public class KeyboardLayout extends LinearLayout {
    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
    }

    /**
     * Reused buffer for getLocationOnScreen; index 1 holds the top Y.
     */
    int[] screenLocation = new int[2];
    private int hideViewHeight = 0;
    private int fullHeight = 0;

    private void adjustKeyboardViews() {
        getLocationOnScreen(screenLocation);
        int bottom = screenLocation[1] + getHeight();

        View innerView = findViewById(R.id.layout_keyboard_show);
        innerView.getLocationOnScreen(screenLocation);
        int sec = screenLocation[1] + innerView.getHeight();

        View hideView = findViewById(R.id.layout_keyboard_hide);
        if (hideViewHeight == 0 && hideView.isShown()) {
            hideViewHeight = hideView.getHeight();
            fullHeight = getHeight();
        }

        // For example, a layout bottom at 1800 with the show view ending at 1750 gives a gap of
        // 50.
        int diff = (bottom - sec);

        KLog.verbose(diff + "  " + hideViewHeight + " "
                + getHeight() + " " + fullHeight);

        if (diff <= 0) {
            if (hideView.isShown()) {
                hideView.setVisibility(GONE);
                // The next draw runs this check again against the new layout.
                requestLayout();
            }
        } else if(diff>hideViewHeight
                && fullHeight==getHeight() && !hideView.isShown()){
            hideView.setVisibility(VISIBLE);
            requestLayout();
        }

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Runs after each draw, so size and position changes are tracked without listeners.
        adjustKeyboardViews();
    }

}
