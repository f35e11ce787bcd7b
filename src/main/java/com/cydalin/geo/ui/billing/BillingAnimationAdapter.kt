/*
 * Shows two animated images, woman then man, in a RecyclerView, each first as a still placeholder.
 * The adapter remembers which holder is bound to each position, so outside callers can stop or
 * restart an item by position. A restart reloads the drawable with auto-start on, plays it once,
 * and reports its end through AnimationEndListener. Before touching Glide, every load checks that
 * the hosting Activity is still alive.
 */
package com.cydalin.geo.ui.billing

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import app.log.KLog
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.cydalin.geo.R
import com.bumptech.glide.request.target.Target as ImageTarget

/**
 * 计价界面动画适配器
 * 用于管理计价界面中男女动画的显示和控制
 */
class BillingAnimationAdapter : RecyclerView.Adapter<BillingAnimationAdapter.AnimationViewHolder>() {

    /**
     * Both lists are indexed by the same adapter position, and the item count comes from this
     * list, so placeholderDrawables must hold at least as many entries.
     */
    private val animationDrawables = listOf(
        R.drawable.billing_animation_woman,  // 女生动画
        R.drawable.billing_animation_man     // 男生动画
    )

    private val placeholderDrawables = listOf(
        R.drawable.billing_woman_0,  // 女生占位图
        R.drawable.billing_man_0     // 男生占位图
    )

    // 动画结束回调接口
    interface AnimationEndListener {
        // Receives the holder's position when a GIF or WebP that was started by a restart finishes
        // its single loop.
        fun onAnimationEnd(position: Int)
    }

    private var animationEndListener: AnimationEndListener? = null

    // 按位置保存的 ViewHolder 引用
    private val activeHolders = mutableMapOf<Int, AnimationViewHolder>()

    /**
     * 停止指定位置的动画
     */
    fun stopAnimationAt(position: Int) {
        // Does nothing if no holder is currently bound at that position.
        activeHolders[position]?.clearAnimation()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_billing_animation, parent, false)
        return AnimationViewHolder(view)
    }

    override fun onBindViewHolder(holder: AnimationViewHolder, position: Int) {
        // Rebinding a position replaces the previous holder reference for it.
        activeHolders[position] = holder  // 保存 ViewHolder 引用
        holder.bind(
            animationRes = animationDrawables[position],
            placeholderRes = placeholderDrawables[position],
            position = position,
            endListener = animationEndListener
        )
    }

    override fun getItemCount(): Int = animationDrawables.size

    override fun onViewRecycled(holder: AnimationViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
        // Removes the map entry that points at this recycled holder, so later stop or restart
        // calls for its old position do nothing.
        activeHolders.values.remove(holder)
    }

    // 设置动画结束监听器的方法
    fun setAnimationEndListener(listener: AnimationEndListener) {
        // Holders copy the listener when they are bound, so a listener set later only reaches
        // items that are bound afterwards.
        animationEndListener = listener
    }

    // 重启指定位置的动画
    fun restartAnimationAt(position: Int) {
        // Does nothing if the position is not currently bound; otherwise the restart is posted
        // rather than run at once.
        activeHolders[position]?.let { holder ->
            holder.restartAnimation()
        }
    }

    class AnimationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageAnimation)

        private var animationRes: Int = 0
        private var placeholderRes: Int = 0
        private var position: Int = 0
        private var endListener: AnimationEndListener? = null
        /**
         * Off for an ordinary bind and switched on only by restartAnimation, so the listener below
         * starts and watches only drawables loaded for a restart.
         */
        private var autoStart: Boolean = false

        /**
         * Runs later on the UI thread, by which time the Activity may have closed, so the check is
         * repeated before reloading.
         */
        private val restartTask = Runnable {
            if (isContextDestroyed()) {
                KLog.info("BillingAnimationAdapter", "Skip restart, context destroyed for position: $position")
                return@Runnable
            }
            loadAnimation()
        }

        /**
         * Walks the wrapper chain up to the first Activity and reports whether it is finishing or
         * destroyed.
         */
        private fun isContextDestroyed(): Boolean {
            var context = imageView.context
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context.isFinishing || context.isDestroyed
                }
                val baseContext = context.baseContext
                // Stops if a wrapper returns itself as its base, which would otherwise loop
                // forever.
                if (baseContext == context) {
                    break
                }
                context = baseContext
            }
            // Reached when no Activity is found in the chain, for example with a non-Activity
            // context; this counts as not destroyed.
            return false
        }

        fun bind(animationRes: Int, placeholderRes: Int, position: Int, endListener: AnimationEndListener?) {
            this.animationRes = animationRes
            this.placeholderRes = placeholderRes
            this.position = position
            this.endListener = endListener
            // A fresh bind never auto-starts, even if the holder was mid-restart for another item.
            this.autoStart = false

            // 设置占位图
            imageView.setImageResource(placeholderRes)
            // Each bind starts a new Glide request into the same ImageView.
            loadAnimation()
        }

        private fun loadAnimation() {
            KLog.info("BillingAnimationAdapter", "Loading animation: ${animationRes}, shouldAutoStart=${autoStart}")

            // 检查 context 是否已经销毁
            if (isContextDestroyed()) {
                KLog.info("BillingAnimationAdapter", "Skip loading, context destroyed for position: $position")
                return
            }

            // 使用安全的 lifecycle 方法获取 RequestManager
            val requestManager = try {
                // Glide throws IllegalArgumentException when asked to load for a destroyed
                // Activity; catching it turns that case into a skipped load.
                Glide.with(imageView)
            } catch (e: IllegalArgumentException) {
                KLog.error("BillingAnimationAdapter", "Skip loading due to invalid lifecycle: ${e.message}")
                return
            }

            // With both caches bypassed, each load decodes a new drawable instance, so the loop
            // count and callbacks set below apply only to that instance.
            requestManager
                .load(animationRes)
                .placeholder(placeholderRes)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: ImageTarget<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        KLog.error("BillingAnimationAdapter", "Failed to load: ${animationRes}, error: ${e?.message}")
                        e?.logRootCauses("BillingAnimationAdapter")
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: ImageTarget<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        KLog.info("BillingAnimationAdapter", "Resource ready: drawable=${resource.javaClass.simpleName}, isAnimatable=${resource is Animatable}, shouldAutoStart=$autoStart")

                        // 只有在需要自动播放时且 resource 支持动画时才启动动画
                        if (autoStart && resource is Animatable) {
                            // 确保之前的动画已经停止
                            if (resource.isRunning) {
                                resource.stop()
                            }

                            // 设置动画结束监听
                            when (resource) {
                                is GifDrawable -> {
                                    // Plays once, so onAnimationEnd fires after a single pass. The
                                    // callback reads the holder's position field at that moment
                                    // and then unregisters itself.
                                    resource.setLoopCount(1)
                                    resource.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                        override fun onAnimationEnd(drawable: Drawable) {
                                            KLog.info("BillingAnimationAdapter", "GifDrawable animation completed for position: $position")
                                            endListener?.onAnimationEnd(position)
                                            (drawable as? GifDrawable)?.unregisterAnimationCallback(this)
                                        }
                                    })
                                }
                                is WebpDrawable -> {
                                    resource.setLoopCount(1)  // 设置动画循环次数为1次
                                    resource.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                        override fun onAnimationEnd(drawable: Drawable) {
                                            KLog.info("BillingAnimationAdapter", "WebpDrawable animation completed for position: $position")
                                            endListener?.onAnimationEnd(position)
                                            (drawable as? WebpDrawable)?.unregisterAnimationCallback(this)
                                        }
                                    })
                                }
                            }

                            // 启动动画
                            imageView.post {
                                // Posted so the start runs after this callback has returned and
                                // Glide has delivered the resource to the view.
                                resource.start()
                                KLog.info("BillingAnimationAdapter", "Animation started for: $animationRes")
                            }
                        }
                        // Returning false lets Glide set the resource on the ImageView as usual.
                        return false
                    }
                })
                .into(imageView)
        }

        /**
         * Cancels any pending restart and stops the current drawable if it animates. For GIF and
         * WebP it also drops their registered end callbacks, so a stopped item never reports an
         * end.
         */
        fun clearAnimation() {
            KLog.info("BillingAnimationAdapter", "Clearing animation for position: $position")
            // 先移除可能存在的定时任务
            imageView.removeCallbacks(restartTask)

            // 停止并清理动画资源
            (imageView.drawable as? Animatable)?.let { animatable ->
                animatable.stop()
                when (animatable) {
                    is GifDrawable -> animatable.clearAnimationCallbacks()
                    is WebpDrawable -> animatable.clearAnimationCallbacks()
                }
            }
        }

        fun recycle() {
            clearAnimation()
            // Recycled holders forget the listener and auto-start flag; the next bind sets both
            // again.
            endListener = null
            autoStart = false
        }

        // 重启动画
        fun restartAnimation() {
            KLog.info("BillingAnimationAdapter", "Restarting animation for: $animationRes")
            clearAnimation()
            // Set before posting, so the reload that restartTask triggers sees auto-start on.
            autoStart = true
            imageView.post(restartTask)
        }
    }
}
