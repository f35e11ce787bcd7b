/*
 * Draws its own background in onDraw before the children: a rounded rectangle inset by the shadow
 * limit on each side, with a Paint shadow layer around it. The same limit is applied as padding,
 * so the children sit inside the drawn card.
 */
package com.cydalin.geo.ui.widget.shadow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cydalin.geo.R

/**
 * A FrameLayout drawn as a rounded card (hl_layoutBackground, hl_cornerRadius) with a soft shadow
 * (hl_shadowColor, hl_shadowLimit, hl_shadowOffsetX/Y); the children sit inside the shadow margin.
 */
class ShadowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var radius = 0f
    private var limit = 0f
    private var dx = 0f
    private var dy = 0f
    private var shadowColor = 0x2A000000
    private var background = Color.WHITE
    private val rect = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ShadowLayout)
        radius = a.getDimension(R.styleable.ShadowLayout_hl_cornerRadius, 0f)
        limit = a.getDimension(R.styleable.ShadowLayout_hl_shadowLimit, 0f)
        dx = a.getDimension(R.styleable.ShadowLayout_hl_shadowOffsetX, 0f)
        dy = a.getDimension(R.styleable.ShadowLayout_hl_shadowOffsetY, 0f)
        shadowColor = a.getColor(R.styleable.ShadowLayout_hl_shadowColor, shadowColor)
        // If reading the attribute as a colour throws, the white default is kept.
        background = try { a.getColor(R.styleable.ShadowLayout_hl_layoutBackground, background) } catch (e: Exception) { background }
        if (a.getBoolean(R.styleable.ShadowLayout_hl_shadowHidden, false)) shadowColor = 0
        a.recycle()
        // A FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
        // Paint shadow layers on shapes need a software layer under hardware acceleration on older
        // API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        val pad = limit.toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun setLayoutBackground(color: Int) {
        background = color
        invalidate()
    }

    fun setShadowColor(color: Int) {
        shadowColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = background
        // The blur radius is half the limit, offset by dx and dy. A limit of 10px on a 100x60 view
        // draws the card over (10,10)-(90,50) with a 5px blur. A zero colour or a zero limit draws
        // no shadow.
        if (shadowColor != 0 && limit > 0) paint.setShadowLayer(limit / 2, dx, dy, shadowColor) else paint.clearShadowLayer()
        rect.set(limit, limit, width - limit, height - limit)
        canvas.drawRoundRect(rect, radius, radius, paint)
        super.onDraw(canvas)
    }
}
