/*
 * Caps the measured width at the limit_maxWidth attribute, read from the MaxLimitRecyclerView
 * styleable. Children are laid out as in a plain LinearLayout, and only the width this view
 * reports is reduced afterwards.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cydalin.geo.R;

public class MaxLimitLinearLayout extends LinearLayout {
    private int maxHeight;
    /**
     * Width limit in pixels; -1 means no cap.
     */
    private int maxWidth = -1;

    public MaxLimitLinearLayout(Context context) {
        this(context, null);
    }

    public MaxLimitLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxLimitLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Without attributes maxHeight stays at 0 and maxWidth stays at -1 (no cap).
        if ((getContext() == null) || (attrs == null)) {
            return;
        }

        TypedArray styledAttributes = null;

        try {
            // The attributes come from the MaxLimitRecyclerView styleable. The array is recycled
            // in finally, even after an exception.
            styledAttributes = getContext().obtainStyledAttributes(attrs,
                    R.styleable.MaxLimitRecyclerView);
            // hasValue keeps the defaults for absent attributes; getDimensionPixelOffset converts
            // the dimension to whole pixels.
            if (styledAttributes.hasValue(R.styleable.MaxLimitRecyclerView_limit_maxHeight)) {
                maxHeight = styledAttributes.getDimensionPixelOffset(
                        R.styleable.MaxLimitRecyclerView_limit_maxHeight, -1);
            }
            if (styledAttributes.hasValue(R.styleable.MaxLimitRecyclerView_limit_maxWidth)) {
                maxWidth = styledAttributes.getDimensionPixelOffset(
                        R.styleable.MaxLimitRecyclerView_limit_maxWidth, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (styledAttributes != null) {
                styledAttributes.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first, so the cap below changes only the size reported for
        // this view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean needMaxLimit = maxHeight >= 0 || maxWidth >= 0;
        if (needMaxLimit) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int measureHeight = getMeasuredHeight();
            int measureWidth = getMeasuredWidth();
            // 只限制宽度，高度保持测量值
            if (maxWidth >= 0 && measureWidth > maxWidth) {
                // For example, a measured width of 900 with maxWidth 600 reports 600. The children
                // are not measured again and keep the sizes measured within 900.
                width = maxWidth;
            }
            // The height stays as measured.
            setMeasuredDimension(width, height);
        }
    }
}
