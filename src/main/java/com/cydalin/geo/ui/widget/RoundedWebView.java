/*
 * Clips the drawn web content to a rounded rectangle by clearing every pixel outside it after the
 * WebView has drawn. The rectangle is shifted by the scroll offset, so the corners stay fixed on
 * screen while the content scrolls. Its size comes from the values saved in onSizeChanged.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RoundedWebView extends WebView {

    /**
     * Corner radius in pixels; 0 turns clipping off.
     */
    private int radius = 2 * 18;

    private int viewWidth;

    private int viewHeight;

    public RoundedWebView(Context context) {
        super(context);
    }

    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    private Paint createClearPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius == 0) {
            return;
        }
        // 清除圆角矩形以外的区域
        Path path = new Path();
        // An inverse fill type makes the path cover everything outside the rounded rectangle.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        // The canvas is translated by the scroll position, so the rectangle is offset by it to
        // stay over the visible area.
        path.addRoundRect(new RectF(getScrollX(), getScrollY(), getScrollX() + viewWidth,
                        getScrollY() + viewHeight), radius, radius, Path.Direction.CW);
        // CLEAR mode erases the covered pixels to transparent instead of painting a color.
        canvas.drawPath(path, createClearPaint());
    }

    public void setRadius(int radius) {
        // Applies from the next draw; this method does not invalidate.
        this.radius = radius;
    }
}
