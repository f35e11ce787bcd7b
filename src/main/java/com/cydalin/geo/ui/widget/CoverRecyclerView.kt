/*
 * Lets an outside TouchInterceptor decide whether this RecyclerView handles touches at all; with
 * none set, it behaves as a plain RecyclerView.
 */
package com.cydalin.geo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class CoverRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle)  {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val result = super.onInterceptTouchEvent(ev)
        return result
    }

    /**
     * Holds the interceptor's answer for the latest ACTION_DOWN and stays set for the rest of that
     * gesture.
     */
    var downEventConsume = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val listener = mTouchEvent
        if (listener != null) {
            if (e.action == MotionEvent.ACTION_DOWN) {
                downEventConsume = listener.intercept(e)
            }
            // An event goes to RecyclerView if the interceptor accepts it now or accepted the down
            // event of its gesture; a down event is therefore checked twice.
            if (!listener.intercept(e) && !downEventConsume) {
                return false
            }
        }
        return super.onTouchEvent(e)
    }

    var mTouchEvent: TouchInterceptor? = null
    public fun setDoTouchEvent(listener: TouchInterceptor?) {
        this.mTouchEvent = listener
    }

    interface TouchInterceptor {

        fun intercept(e: MotionEvent): Boolean
    }
}
