/*
 * Shows a failure screen built with view binding, whose OK button only closes the screen.
 */
package com.cydalin.geo.ui.sos

import android.os.Bundle
import android.view.View
import com.cydalin.geo.R
import com.cydalin.geo.databinding.ActivitySosFailBinding
import com.cydalin.geo.ui.BaseBackActivity

class SosFailActivity : BaseBackActivity() {
    override fun getLayoutId(): Int = 0

    /**
     * Set in createRootView; onCreate reads it after super.onCreate, so the base class must call
     * createRootView before that point.
     */
    private lateinit var mViewBinding : ActivitySosFailBinding
    override fun getTopBgResId(): Int {
        return R.drawable.sos_top_bg
    }

    override fun createRootView(): View {
        mViewBinding = ActivitySosFailBinding.inflate(layoutInflater)
        return mViewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewBinding.buttonOk.setOnClickListener {
            closeOnClick(it)
        }

    }

    private fun closeOnClick(it: View) {
        finish()
    }
}
