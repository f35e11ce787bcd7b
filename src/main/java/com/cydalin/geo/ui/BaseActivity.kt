/*
 * Base screen that configures transparent, immersive system bars in onCreate, keeps a loading
 * dialog and a self-reference for subclasses, and sizes placeholder views to the real status and
 * navigation bar heights. Navigation bar presence is read from window insets on API 30 and above;
 * below that, or if that call throws, it compares the real display size with the app's display
 * metrics, and falls back to the system navigation_bar_height dimension. mContext must be assigned
 * before createProgressDialogHelper runs, and the bar-sizing helpers assume onCreate has finished.
 */
package com.cydalin.geo.ui

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.cydalin.geo.R
import com.cydalin.geo.ui.nps.NpsManager
import app.ui.dialog.LoadingDialog
import app.log.KLog
import app.util.DensityUtils

open class BaseActivity : AppCompatActivity(), NpsManager.OnNpsShowListener {

    /**
     * Built in onCreate by createProgressDialogHelper, so it must not be read before onCreate.
     */
    lateinit var progressDialogHelper: LoadingDialog

    /**
     * Always this activity once onCreate has run; adapterNavigationBarHeight and the default
     * loading dialog read it.
     */
    lateinit var mContext: AppCompatActivity

    fun adapterNavigationBarHeight(navigationBar: View?) {
        // Stays 0 when no navigation bar is detected, which collapses the holder view.
        var navigationBarHeight = 0
        if (hasNavigationBar(this)) {
            navigationBarHeight = getNavigationBarHeight(this)
        }
        navigationBar?.layoutParams?.height = navigationBarHeight
        KLog.debug("adapterNavigationBarHeight = " + getNavigationBarHeight(this))

        //手势模式 最小给16dp
        val navigationBarIsMin: Int =
            Settings.Global.getInt(contentResolver, "force_fsg_nav_bar", 0)
        // Flag is 1 only when the holder ended up with zero height, e.g. no bar detected or a 0
        // dimension.
        val height: Int = if (navigationBar?.layoutParams?.height == 0) 1 else 0
        // The 16dp minimum is applied only when the global setting reads nonzero and the holder is
        // still 0 high; a holder with a real bar height is left alone.
        if (navigationBarIsMin != 0 && height == 1) {
            navigationBar?.layoutParams?.height = DensityUtils.dp2px(mContext, 16f)
        }
    }

    fun adapterStatusBarHeight(statusBar: View?) {
        statusBar?.layoutParams?.height = ImmersionBar.getStatusBarHeight(this)
        statusBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
    }

    override fun onNpsShow() {
        NpsManager.getInstance().showDialog(supportFragmentManager, "nps")
    }

    /**
     * Returns whether a navigation bar takes space at the bottom of the screen; any exception on
     * the insets path drops to the metrics check.
     */
    fun hasNavigationBar(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
                val currentWindowMetrics = windowManager.currentWindowMetrics
                val insets = currentWindowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.navigationBars())
                // Insets are taken ignoring visibility, so a bar that is currently hidden still
                // counts as present.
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
            val wm = context.getSystemService(WINDOW_SERVICE) as WindowManager
            val defaultDisplay = wm.defaultDisplay

            val realSize = Point()
            defaultDisplay.getRealSize(realSize)

            val displayMetrics = DisplayMetrics()
            defaultDisplay.getMetrics(displayMetrics)

            // getRealSize includes system decorations while getMetrics excludes them, so a taller
            // real size means something such as a navigation bar takes screen rows.
            val fullSize = realSize.y > displayMetrics.heightPixels

            // 备选方案：检查导航栏高度
            if (!fullSize) {
                val navigationHeight = getNavigationBarHeight(context)
                if (navigationHeight <= 0) return false

                val fullSizeDiff = realSize.y - displayMetrics.heightPixels
                // Reached only when the difference is zero or negative; for example real height
                // 2400 and metrics height 2400 give 0, and 0 >= 126 * 0.8 = 100.8 is false.
                return fullSizeDiff >= navigationHeight * 0.8
            }

            return true
        } catch (e: Exception) {
            // If the display calls throw, the presence of a positive system dimension decides the
            // answer.
            return getNavigationBarHeight(context) > 0
        }
    }

    open fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        // getIdentifier returns 0 when the platform has no such dimension, and then the height is
        // 0.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId != 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        // mContext is set on the line above because the default LoadingDialog is built from it.
        progressDialogHelper = createProgressDialogHelper()
        val immersionBar = ImmersionBar.with(this)
        // API 29 and above gets a white_01 navigation bar; older versions get a transparent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            immersionBar.navigationBarColor(R.color.white_01)
        } else {
            immersionBar.transparentNavigationBar()
        }
        // Subclasses choose the status bar icon shade by overriding isStatusBarDarkFont;
        // keyboardEnable lets ImmersionBar adjust the layout when the soft keyboard opens.
        immersionBar.transparentStatusBar()
            .statusBarDarkFont(isStatusBarDarkFont(), 0.2f)
            .navigationBarDarkIcon(true, 0.2f)
            .keyboardEnable(true)
            .init()
    }

    override fun onResume() {
        super.onResume()
        KLog.ignoredClassLog(javaClass)
    }

    /**
     * create the progress dialog helper
     *
     * override to implement custom loadings
     */
    protected open fun createProgressDialogHelper(): LoadingDialog {
        return LoadingDialog(mContext)
    }

    open fun initViews() {}
    open fun initData() {}
    open fun initListeners() {}
    fun getActivityContext(): AppCompatActivity = this
    fun getActivity(): AppCompatActivity = this
    fun getContext(): AppCompatActivity = this
    val host: Activity get() = this
    /**
     * Navigation and keyboard helpers both delegate to hideSoftInput.
     */
    fun onBeforeNavigate(activity: Activity) = hideSoftInput(activity)
    fun hideKeyboard(activity: Activity) = hideSoftInput(activity)

    open fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * Does nothing when no view in the activity holds focus; otherwise hides the keyboard using
     * the focused view's window token.
     */
    fun hideSoftInput(activity: Activity) {
        val view: View?
        if (activity.currentFocus.also { view = it } != null) {
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.hideSoftInputFromWindow(view!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
