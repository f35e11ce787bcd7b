/*
 * Shows an SOS bubble view as soon as it is constructed: it makes the view visible, loads the
 * user's avatar into its image and schedules a main-thread hide after 5000 ms. An attach-state
 * listener restarts that countdown when the view is reattached while still visible, and cancels it
 * on detach, so a pending hide is dropped while the view is off-window.
 */
package com.cydalin.geo.ui.notice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.cydalin.geo.R
import image.AvatarLoader

class SosMarkerBubble(
    private val context: Context,
    private val view: View,
    private val avatarUrl: String?,
    private val userName: String?
) {

    /**
     * Bound to the main looper, so the hide runs on the UI thread no matter where the bubble was
     * built.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept in a field because removeCallbacks needs this same instance to cancel a pending hide.
     */
    private val hideRunnable = Runnable { hideBubble(this) }

    init {
        show()
    }

    private fun show() {
        view.visibility = View.VISIBLE
        val imageAvatar = view.findViewById<ImageView>(R.id.image_avatar)
        view.setOnClickListener {
            onBubbleClick(it)
        }
        AvatarLoader.loadAvatarInto(view.context, avatarUrl, userName, R.color.color_accent, imageAvatar)
        // Hide the bubble again after five seconds
        handler.postDelayed(hideRunnable, 5000L)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A bubble already hidden (GONE) is not rescheduled, so reattaching never makes it
                // reappear.
                if (v.visibility == View.VISIBLE) {
                    handler.removeCallbacks(hideRunnable)
                    handler.postDelayed(hideRunnable, 5000L)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                handler.removeCallbacks(hideRunnable)
            }
        })
    }

    private fun hideBubble(bubble: SosMarkerBubble) {
        bubble.view.visibility = View.GONE
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBubbleClick(view: View) {

    }
}
