/*
 * A BridgeWebView that clips its drawing to a rounded rectangle, 16dp on every corner by default.
 * Radii are kept in the eight-value x/y form that Path.addRoundRect takes. Each setter stores them
 * and invalidates, so onDraw rebuilds the clip path on the next frame.
 */
package com.cydalin.geo.ui.nps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.util.DensityUtils;

import com.github.lzyzsd.jsbridge.BridgeWebView;

public class RoundWebView extends BridgeWebView {

    private Path path = new Path();
    private RectF rect = new RectF();
    /**
     * Pairs of x and y radii in the order top-left, top-right, bottom-right, bottom-left.
     */
    private float[] radii = new float[8];

    public RoundWebView(Context context) {
        super(context);
        initRadii(context);
    }

    public RoundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadii(context);
    }

    public RoundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRadii(context);
    }

    private void initRadii(Context context) {
        float r1 = DensityUtils
                .dpToPx(context, 16);
        float r2 = DensityUtils
                .dpToPx(context, 16);
        float r3 = DensityUtils
                .dpToPx(context, 16);
        float r4 = DensityUtils
                .dpToPx(context, 16);
        setCornerRadii(r1, r2, r3, r4);
    }

    /**
     * Zero or negative gives square corners.
     */
    public void setRoundRadius(float radius) {
        if (radius > 0) {
            setCornerRadii(radius, radius, radius, radius);
        } else {
            setCornerRadii(0, 0, 0, 0);
        }
    }

    public void setCornerRadii(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        // Each corner uses the same value for x and y, and negative values are clamped to 0.
        radii[0] = radii[1] = topLeftRadius > 0 ? topLeftRadius : 0;
        radii[2] = radii[3] = topRightRadius > 0 ? topRightRadius : 0;
        radii[4] = radii[5] = bottomRightRadius > 0 ? bottomRightRadius : 0;
        radii[6] = radii[7] = bottomLeftRadius > 0 ? bottomLeftRadius : 0;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The clip rectangle is offset by the scroll position because the canvas of a scrolled
        // view is translated by it. Without the offset, the rounded corners would scroll away with
        // the content.
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        path.reset();
        rect.set(scrollX, scrollY, scrollX + getWidth(), scrollY + getHeight());
        path.addRoundRect(rect, radii, Path.Direction.CW);
        // Clipping happens before super.onDraw so the page is drawn inside the path.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
