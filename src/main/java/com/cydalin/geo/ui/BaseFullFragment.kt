/*
 * Full-screen variant of BaseFragment that inflates activity_base_full_contain_back as its frame
 * and keeps lookups in its own cache. Because cachedView and clearViewCache are overridden, the
 * base class's back button wiring and bar sizing also read and reset this cache.
 */
package com.cydalin.geo.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.cydalin.geo.R

abstract class BaseFullFragment : BaseFragment() {

    /**
     * Replaces the parent cache for every lookup made through cachedView.
     */
    private val fullViewCache = mutableMapOf<Int, View?>()

    override fun clearViewCache() {
        fullViewCache.clear()
    }

    override fun cachedView(@IdRes resId: Int): View? {
        return if (fullViewCache[resId] == null) {
            val view = view?.findViewById<View>(resId)
            if (view != null) fullViewCache[resId] = view
            view
        } else {
            fullViewCache[resId]
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_base_full_contain_back
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the base sizing and sets the status holder to the status bar height with a
        // transparent background.
        cachedView(R.id.status_view_holder)?.layoutParams?.height = ImmersionBar.getStatusBarHeight(this)
        cachedView(R.id.status_view_holder)?.setBackgroundColor(ContextCompat.getColor(view.context, R.color.transparent))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
