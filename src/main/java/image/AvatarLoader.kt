package image

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestListener
import com.cydalin.geo.R

/**
 * Round member avatars. A member without a photo (or whose photo fails) gets the background
 * resource (a mipmap or a colour) with the first letter of the name on it.
 */
object AvatarLoader {
    private val DEF = R.mipmap.icon_avatar_default

    /** Background plus a centred white letter; letterPx 0 means half the height. */
    private class Letter(private val bg: Drawable?, private val letter: String, private val letterPx: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

        override fun draw(canvas: Canvas) {
            bg?.bounds = bounds
            bg?.draw(canvas)
            val half = bounds.height() / 2f
            paint.textSize = if (letterPx > 0) minOf(letterPx, half) else half
            canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth() = bg?.intrinsicWidth ?: -1
        override fun getIntrinsicHeight() = bg?.intrinsicHeight ?: -1
    }

    /** The photo at url, falling back to the letter avatar; letterSp is the letter size in sp. */
    private fun request(ctx: Context, url: String?, name: String?, letterSp: Int, res: Int): RequestBuilder<Drawable> {
        val glide = Glide.with(ctx)
        val px = letterSp * ctx.resources.displayMetrics.scaledDensity
        val letter = glide.load(Letter(ContextCompat.getDrawable(ctx, res), name?.trim()?.take(1)?.uppercase() ?: "", px)).circleCrop()
        return if (url.isNullOrEmpty()) letter else glide.load(url).circleCrop().error(letter)
    }

    fun load(ctx: Context?, url: String?, name: String?, view: ImageView, letterSp: Int = 0, res: Int = DEF) {
        request(ctx ?: return, url, name, letterSp, res).into(view)
    }

    /** Loads at sizeDp square and hands the result to listener (used for map marker bitmaps). */
    fun load(ctx: Context?, url: String?, name: String?, sizeDp: Int, listener: RequestListener<Drawable>, res: Int = DEF) {
        val px = (sizeDp * (ctx ?: return).resources.displayMetrics.density).toInt()
        request(ctx, url, name, 0, res).listener(listener).submit(px, px)
    }

    fun loadAvatar(ctx: Context?, url: String?, name: String?, view: ImageView, letterSp: Int = 0, res: Int = DEF) =
        load(ctx, url, name, view, letterSp, res)

    fun loadAvatar(ctx: Context?, url: String?, name: String?, sizeDp: Int, listener: RequestListener<Drawable>) =
        load(ctx, url, name, sizeDp, listener)

    fun loadAvatar(ctx: Context?, url: String?, name: String?, sizeDp: Int, res: Int, listener: RequestListener<Drawable>) =
        load(ctx, url, name, sizeDp, listener, res)

    /** A picked local image, round, sizeDp square. */
    fun loadAvatar(ctx: Context?, uri: Uri?, view: ImageView, sizeDp: Int) {
        val px = (sizeDp * (ctx ?: return).resources.displayMetrics.density).toInt()
        Glide.with(ctx).load(uri).override(px).circleCrop().into(view)
    }

    fun requestAvatar(ctx: Context?, url: String?, name: String?, view: ImageView, letterSp: Int, res: Int) =
        load(ctx, url, name, view, letterSp, res)

    fun loadAvatarInto(ctx: Context?, url: String?, name: String?, res: Int, view: ImageView) =
        load(ctx, url, name, view, 0, res)
}
