/*
 * Caps its measured height at maxHeight, which defaults to the screen height minus 250dp.
 * setMaxHeight replaces the cap, and a value of 0 or less turns it off.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class MaxLimitRecyclerView extends RecyclerView {

    private int maxHeight;

    /**
     * Rounds to the nearest pixel: 250dp at density 3 gives 750.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // heightPixels comes from the default display's metrics.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public MaxLimitRecyclerView(Context context) {
        this(context, null);
    }

    public MaxLimitRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxLimitRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // For example, a 2400-pixel-high screen at density 3 gives 2400 - 750 = 1650.
        maxHeight = getScreenHeight(context) - dpToPx(context, 250);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean needMaxLimit = maxHeight > 0;
        if (needMaxLimit) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int measureHeight = getMeasuredHeight();
            // Only the reported height is reduced; the width stays as measured.
            if (measureHeight > maxHeight) {
                height = maxHeight;
            }
            setMeasuredDimension(width, height);
        }
    }

    public void setMaxHeight(int maxHeight) {
        // In pixels. It takes effect at the next measure pass, which this method does not request.
        this.maxHeight = maxHeight;
    }
}
