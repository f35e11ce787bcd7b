/*
 * Fragment counterpart of the activity frame: onCreateView inflates a frame layout and nests the
 * subclass content layout inside its content_container, and onViewCreated wires the back button to
 * finish the host activity and sizes the status and navigation bar holders. Child views are looked
 * up through a cache that is filled from the fragment's current view and cleared in onDestroyView,
 * so references from a destroyed view hierarchy are not reused after the view is recreated.
 * Navigation bar detection follows the same inset, metrics and dimension order as BaseActivity but
 * takes its context from the holder view.
 */
package com.cydalin.geo.ui

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import com.cydalin.geo.R
import app.ui.dialog.LoadingDialog
import app.log.KLog
import app.util.DensityUtils

abstract class BaseFragment : Fragment() {

    lateinit var mProgressDialogHelper: LoadingDialog

    /**
     * Holds only views found in the current view hierarchy; cleared when that hierarchy is
     * destroyed.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Outer frame layout; subclasses may return another frame, as BaseFullFragment does.
     */
    open fun getLayoutRes(): Int {
        return R.layout.activity_base_between_bar
    }

    /**
     * Returns null while the fragment has no view, before onCreateView returns or after it is
     * destroyed.
     */
    open fun cachedView(@IdRes resId: Int): View? {
        return if (viewCache[resId] == null) {
            val view = view?.findViewById<View>(resId)
            if (view != null) viewCache[resId] = view
            view
        } else {
            viewCache[resId]
        }
    }

    open fun getContentLayoutRes(): Int = getLayoutId()
    open fun getLayoutId(): Int = getLayoutResId()
    open fun getLayoutResId(): Int = 0
    open fun initViews() {}
    open fun initData() {}
    open fun getTitleResId(): Int = 0

    fun hideBackButton() {
        cachedView(R.id.image_back)?.visibility = View.GONE
    }

    fun hideStatusView() {
        cachedView(R.id.status_view_holder)?.visibility = View.GONE
    }

    fun hideNavigationView() {
        cachedView(R.id.navigation_view_holder)?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created from the fragment's context at creation time, before any view exists.
        mProgressDialogHelper = LoadingDialog(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(getLayoutRes(), container, false)
        // Only a positive layout id is inflated; 0 leaves content_container empty.
        if (getContentLayoutRes() > 0) {
            val holderView = inflater.inflate(getContentLayoutRes(), view.findViewById<FrameLayout>(R.id.content_container), false)
            view.findViewById<FrameLayout>(R.id.content_container).addView(holderView)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        KLog.ignoredClassLog(javaClass)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KLog.ignoredClassLog(javaClass)
        (cachedView(R.id.image_back) as ImageView?)?.setOnClickListener {
            activity?.finish()
        }

        adapterStatusBarHeight(cachedView(R.id.status_view_holder_back))
        adapterStatusBarHeight(cachedView(R.id.status_view_holder))
        adapterNavigationBarHeight(cachedView(R.id.navigation_view_holder))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun adapterNavigationBarHeight(navigationBar: View?) {
        navigationBar?.let {
            // A return here leaves the whole method, skipping the gesture-mode pass below as well.
            val context = it.context ?: return
            var navigationBarHeight = 0
            if (hasNavigationBar(context)) {
                navigationBarHeight = getNavigationBarHeight(it.context)
            }
            it.layoutParams?.height = navigationBarHeight
            KLog.debug("adapterNavigationBarHeight = ${ImmersionBar.getNavigationBarHeight(this)} ${hasNavigationBar(it.context)}")
        }


        // Runs after the first block so that it sees the height just assigned.
        navigationBar?.let {
            val context = it.context ?: return

            // 2. 检查是否为手势模式
            val isNavigationGestureEnabled = Settings.Global.getInt(
                context.contentResolver,
                "force_fsg_nav_bar", 0
            ) != 0

            // 3. 检查当前高度是否为0
            val isLayoutHeightZero = it.layoutParams?.height == 0

            // 4. 决定是否需要应用最小高度
            if (isNavigationGestureEnabled && isLayoutHeightZero) {
                // 只在手势模式且导航栏高度为0时应用最小高度
                it.layoutParams?.height = DensityUtils.dp2px(context, 16f)
            }
        }
    }

    fun adapterStatusBarHeight(statusBar: View?) {
        // Height comes from ImmersionBar using the fragment's host.
        statusBar?.layoutParams?.height = ImmersionBar.getStatusBarHeight(this)
        statusBar?.setBackgroundColor(ContextCompat.getColor(statusBar.context, R.color.transparent))
    }

    fun hasNavigationBar(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val currentWindowMetrics = windowManager.currentWindowMetrics
                val insets = currentWindowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.navigationBars())
                // Counts the bar even while hidden, because visibility is ignored.
                insets.bottom > 0
            } catch (e: Exception) {
                hasNavigationBarByMetrics(context)
            }
        } else {
            // 对于 API 30 以下，使用传统方式判断
            hasNavigationBarByMetrics(context)
        }
    }

    private fun hasNavigationBarByMetrics(context: Context): Boolean {
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = wm.defaultDisplay

            val realSize = Point()
            defaultDisplay.getRealSize(realSize)

            val displayMetrics = DisplayMetrics()
            defaultDisplay.getMetrics(displayMetrics)

            val fullSize = realSize.y > displayMetrics.heightPixels

            // 备选方案：检查导航栏高度
            if (!fullSize) {
                val navigationHeight = getNavigationBarHeight(context)
                if (navigationHeight <= 0) return false

                val fullSizeDiff = realSize.y - displayMetrics.heightPixels
                // Here real size is never larger than the metrics height, so the difference is 0
                // or less; e.g. 0 >= 0.8 * 126 is false.
                return fullSizeDiff >= navigationHeight * 0.8
            }

            return true
        } catch (e: Exception) {
            // Any failure in the display calls leaves the decision to the system dimension being
            // positive.
            return getNavigationBarHeight(context) > 0
        }
    }

    open fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // No platform dimension gives 0, which the callers treat as no navigation bar.
        return if (resourceId != 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }
}
