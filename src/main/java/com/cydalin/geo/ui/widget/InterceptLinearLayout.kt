package com.cydalin.geo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/** A LinearLayout that takes every touch itself, so a click anywhere on it is its own click. */
class InterceptLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent) = true
}
