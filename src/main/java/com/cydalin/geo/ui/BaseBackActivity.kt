/*
 * Screen frame that places a subclass's layout inside the shared activity_base_between_bar layout,
 * adds an optional popup layout, a top image, a background and a back button that finishes the
 * activity. onCreate sets the frame as content first, and only then are child views looked up
 * through cachedView, which stores every view it finds by id. The content layout id is resolved
 * through a chain of overridable getters that all default to 0, and createRootView supplies a view
 * in code when that chain yields 0. Bar holder views are sized last using the BaseActivity
 * helpers.
 */
package com.cydalin.geo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import com.cydalin.geo.R
import com.gyf.immersionbar.ImmersionBar

abstract class BaseBackActivity : BaseActivity() {

    /**
     * Null results are never stored, so a missed lookup is retried on the next call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Returns the view with this id from the activity's content, finding it once and reusing the
     * stored reference afterwards.
     */
    open fun cachedView(@IdRes resId: Int): View? {
        return if (viewCache[resId] == null) {
            val view = findViewById<View>(resId)
            if (view != null) viewCache[resId] = view
            view
        } else {
            viewCache[resId]
        }
    }

    /**
     * Subclasses may override any one of these three getters; with none overridden the id resolves
     * to 0 and no layout is inflated.
     */
    open fun getContentLayoutRes(): Int = getLayoutId()
    open fun getLayoutId(): Int = getLayoutResId()
    open fun getLayoutResId(): Int = 0
    open fun shouldShowBackButton() = true

    /**
     * A nonzero id is inflated into dialog_container during onCreate.
     */
    open fun getPopupLayoutId(): Int {
        return 0
    }

    /**
     * Used only when the content layout id is 0; a null result leaves the content area empty.
     */
    open fun createRootView(): View? = null

    open fun getTopBgResId() = 0

    open fun getBackgroundResId() = 0

    // Set-up hooks under the names screens call; onCreate already lays out the window, bars, content
    // and back button.
    fun initWindow() {}
    fun setupWindow() {}
    fun initStatusBar() {}
    fun initTitleBar() {}
    fun initToolbar() {}
    fun initBackAction() {}
    fun setupContentView() {}

    /**
     * Reinitialises ImmersionBar with only a status bar color on top of the onCreate
     * configuration.
     */
    fun setStatusBarColor(@ColorRes color: Int) = ImmersionBar.with(this).statusBarColor(color).init()

    /** Shows or hides the getBackgroundResId background. */
    fun setBackgroundVisibility(visibility: Int) = cachedView(R.id.root_container)!!
        .setBackgroundResource(if (visibility == View.VISIBLE) getBackgroundResId() else 0)

    /**
     * The cast throws if the frame has no image_back view.
     */
    fun hideBackButton() {
        (cachedView(R.id.image_back) as ImageView).visibility = View.GONE
    }

    fun hideStatusView() {
        cachedView(R.id.status_view_holder)?.visibility = View.GONE
    }

    fun hideNavigationView() {
        cachedView(R.id.navigation_view_holder)?.visibility = View.GONE
    }

    fun hideNavAndStatusViews() {
        cachedView(R.id.navigation_view_holder)?.visibility = View.GONE
        cachedView(R.id.status_view_holder)?.visibility = View.GONE
    }

    /**
     * Takes a color resource, not a drawable, unlike getBackgroundResId.
     */
    fun setRootBackground(@ColorRes resId: Int) {
        (cachedView(R.id.root_container) as RelativeLayout).setBackgroundColor(ContextCompat.getColor(this, resId))
    }

    // onCreate already wires the back button and lays out the frame; these are the set-up calls
    // the place screens make.
    fun initBackButton() {}
    fun initBaseView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any cachedView call, because every lookup searches this frame.
        setContentView(R.layout.activity_base_between_bar)
        try {
            // A nonzero layout id takes precedence; createRootView is used only when it is 0.
            // Errors here are printed, so the frame and bars are still set up.
            if (getContentLayoutRes() != 0) {
                // Inflating with attachToRoot false and then adding the view lets the content take
                // its layout params from content_container.
                LayoutInflater.from(this)
                    .inflate(
                        getContentLayoutRes(),
                        cachedView(R.id.content_container) as FrameLayout,
                        false
                    ).also {
                        (cachedView(R.id.content_container) as FrameLayout).addView(it)
                    }
            } else {
                createRootView()?.also {
                    (cachedView(R.id.content_container) as FrameLayout).addView(it)
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        if (getPopupLayoutId() != 0) {
            LayoutInflater.from(this)
                .inflate(
                    getPopupLayoutId(),
                    cachedView(R.id.dialog_container) as FrameLayout,
                    false
                ).also {
                    (cachedView(R.id.dialog_container) as FrameLayout).addView(it)
                }
        }
        if (getTopBgResId() != 0) {
            (cachedView(R.id.image_top) as ImageView).setImageResource(getTopBgResId())
        }
        // A 0 background id leaves the frame's own background unchanged.
        if (getBackgroundResId() != 0) cachedView(R.id.root_container)?.setBackgroundResource(getBackgroundResId())
        (cachedView(R.id.image_back) as ImageView).setOnClickListener {
            finish()
        }
        if (!shouldShowBackButton()) hideBackButton()

        // Both status holders get the system status bar height; missing holders are skipped by the
        // null-safe calls.
        adapterStatusBarHeight(cachedView(R.id.status_view_holder_back))

        adapterStatusBarHeight(cachedView(R.id.status_view_holder))

        adapterNavigationBarHeight(cachedView(R.id.navigation_view_holder))
    }

}
