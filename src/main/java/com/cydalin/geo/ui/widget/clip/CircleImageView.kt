/*
 * Clips the image to the largest circle centred in the view and paints the fill colour under it
 * inside that circle. An optional ring is stroked on top. Each draw rebuilds the circle from the
 * current size.
 */
package com.cydalin.geo.ui.widget.clip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.cydalin.geo.R

/** An ImageView shown as a circle, with optional fill (civ_fill_color) and border (civ_border_*). */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val path = Path()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView)
        border.strokeWidth = a.getDimension(R.styleable.CircleImageView_civ_border_width, 0f)
        border.color = a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK)
        fill.color = a.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(cx, cy)
        path.reset()
        path.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        canvas.drawCircle(cx, cy, r, fill)
        super.onDraw(canvas)
        canvas.restore()
        // The stroke is centred on its circle, so the radius is pulled in by half the width to
        // keep the ring inside the clip. A 100x80 view gives r 40, and a 4px border is drawn at
        // 38, spanning 36 to 40. A width of 0 draws no ring.
        if (border.strokeWidth > 0) canvas.drawCircle(cx, cy, r - border.strokeWidth / 2, border)
    }
}
