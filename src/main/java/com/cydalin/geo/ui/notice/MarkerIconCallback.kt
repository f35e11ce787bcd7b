/*
 * Listens to a Glide avatar load and, on success or failure, draws the marker layout into a bitmap
 * and sets that bitmap as the map marker's icon. The view must already be measured and laid out,
 * as loadAvatar does, because the bitmap takes its measured size. Both callbacks return false,
 * which leaves Glide to carry on with its normal handling of the target.
 */
package com.cydalin.geo.ui.notice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import app.log.KLog
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.cydalin.geo.R

class MarkerIconCallback(val avatarView: ImageView, private val locationView: ImageView, val markerView: View, val marker: Marker?) : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // A failed load still refreshes, so the marker shows the high location pin without an
        // avatar.
        refreshMarker()
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // The avatar goes into the view before drawing so that the new bitmap includes it.
        avatarView.setImageDrawable(resource)
        refreshMarker()
        return false
    }

    private fun refreshMarker() {
        locationView.setImageResource(R.mipmap.location_avatar_high)
        KLog.verbose("updateMarker ")
        markerView.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = markerView.background
        drawable?.draw(canvas)
        markerView.draw(canvas)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        // Only a visible marker is updated, and the same check skips a null marker.
        if (marker?.isVisible == true) {
            // Exceptions from the map calls are logged instead of being thrown back into Glide's
            // listener.
            try {
                marker.setIcon(descriptor)
                // An anchor of 0.5, 0.85 places the point at the horizontal centre, 85% of the way
                // down the image, on the marker's coordinate.
                marker.setAnchor(0.5f, 0.85f)
            } catch (e: Exception) {
                KLog.error(e.localizedMessage)
            }

        }
    }
}
