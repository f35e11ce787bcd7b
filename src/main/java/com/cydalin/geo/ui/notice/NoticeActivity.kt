package com.cydalin.geo.ui.notice

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel

/**
 * Message centre opened by the bell on the main map: the notice tabs of the current circle.
 */
class NoticeActivity : BaseBackActivity() {

    override fun getLayoutId(): Int = R.layout.activity_notice_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the tabs itself.
        if (savedInstanceState == null) {
            val circleViewModel = ViewModelProvider(
                MainApplication.getInstance(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            )[CircleViewModel::class.java]
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, NoticeTabFragment.createInstance(circleViewModel.curCircleId))
                .commitNow()
        }
    }
}
