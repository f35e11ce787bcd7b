/*
 * A row of page-indicator dots, rebuilt from scratch on each setIndicators call, with the dot at
 * currentItem highlighted.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cydalin.geo.R;

public class CustomIndicatorView  extends LinearLayout {
    public CustomIndicatorView(Context context) {
        super(context);
    }

    public CustomIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIndicators(int count, int currentItem){
        // Clearing first keeps the dot count equal to count. A count of 0 or less leaves the row
        // empty, and a currentItem outside 0..count-1 highlights no dot.
        removeAllViews();
        ImageView guideline;
        for (int i = 0; i < count; i++) {
            guideline = new ImageView(getContext());
            if (currentItem == i) {
                guideline.setImageResource(R.drawable.shape_dot_high);
            } else {
                guideline.setImageResource(R.drawable.shape_dot_default);
            }
            addView(guideline);
        }
    }

}
