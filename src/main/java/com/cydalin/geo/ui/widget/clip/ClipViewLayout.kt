/*
 * Lets the user place a bitmap under a fixed crop window. onSizeChanged sizes the window and its
 * outline path and refits the image. Touches edit the one matrix that both onDraw and clip() read,
 * so clip() copies what was drawn under the window. setImage may be called before layout, and then
 * the fit waits until the view has a size.
 */
package com.cydalin.geo.ui.widget.clip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.cydalin.geo.R

/**
 * Avatar cropper: the image can be dragged and pinched under a fixed window (a circle, or a
 * rounded square when clipType is 2) inset by mHorizontalPadding; clip() returns the window's
 * pixels.
 */
class ClipViewLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val matrix = Matrix()
    private val window = RectF()
    private val dim = Paint().apply { color = 0x99000000.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val path = Path()
    private var padding = 0f
    private var radius = 0f
    private var circle = true
    private var bitmap: Bitmap? = null
    private var lastX = 0f
    private var lastY = 0f
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            matrix.postScale(d.scaleFactor, d.scaleFactor, d.focusX, d.focusY)
            invalidate()
            return true
        }
    })

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ClipViewLayout)
        padding = a.getDimension(R.styleable.ClipViewLayout_mHorizontalPadding, 0f)
        radius = a.getDimension(R.styleable.ClipViewLayout_clipBorderRadius, 0f)
        border.strokeWidth = a.getDimension(R.styleable.ClipViewLayout_clipBorderWidth, 2f)
        // clipType 2 gives the rounded square, and any other value, or none, gives a circle;
        // radius is used only for the rounded square.
        circle = a.getInt(R.styleable.ClipViewLayout_clipType, 1) != 2
        a.recycle()
    }

    /** Shows bitmap covering the window, centred. */
    fun setImage(uri: Uri?, bitmap: Bitmap) {
        this.bitmap = bitmap
        // Before layout the window is empty, so the fit is posted to run later; onSizeChanged also
        // refits.
        if (width > 0) fit() else post { fit() }
    }

    private fun fit() {
        val b = bitmap ?: return
        // The larger ratio makes the image cover the window. A 600x400 bitmap under a 300x300
        // window scales by max(0.5, 0.75) = 0.75 to 450x300. It is then shifted so its centre
        // meets the window's centre, leaving 75px over on each side.
        val scale = maxOf(window.width() / b.width, window.height() / b.height)
        matrix.setScale(scale, scale)
        matrix.postTranslate(window.centerX() - b.width * scale / 2, window.centerY() - b.height * scale / 2)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The window is a square whose side is w minus both paddings, centred vertically; w 1080
        // and padding 40 give a side of 1000.
        val side = w - 2 * padding
        window.set(padding, (h - side) / 2, w - padding, (h + side) / 2)
        path.reset()
        if (circle) path.addCircle(window.centerX(), window.centerY(), side / 2, Path.Direction.CW)
        else path.addRoundRect(window, radius, radius, Path.Direction.CW)
        fit()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        // The detector sees every event first. One-finger moves pan only while no pinch is
        // running, so a pinch and a pan never both move the matrix in one event.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !scaler.isInProgress) {
            matrix.postTranslate(event.x - lastX, event.y - lastY)
            invalidate()
        }
        // When a finger lifts, the last point is taken from a finger that stays down, so the next
        // move's delta does not jump from where the lifted finger was.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            val i = if (event.actionIndex == 0) 1 else 0
            lastX = event.getX(i)
            lastY = event.getY(i)
        } else {
            lastX = event.x
            lastY = event.y
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, matrix, null) }
        canvas.save()
        canvas.clipOutPath(path)
        canvas.drawPaint(dim)
        canvas.restore()
        canvas.drawPath(path, border)
    }

    /** The pixels under the window, or null before an image is set. */
    fun clip(): Bitmap? {
        val b = bitmap ?: return null
        val out = Bitmap.createBitmap(window.width().toInt(), window.height().toInt(), Bitmap.Config.ARGB_8888)
        val m = Matrix(matrix)
        // The copied matrix is shifted so the window's top-left becomes the output's origin. The
        // output is the window's whole rectangle, with no circle or corner mask applied.
        m.postTranslate(-window.left, -window.top)
        Canvas(out).drawBitmap(b, m, null)
        return out
    }
}
