/*
 * Shows a screen built from activity_secure over the secure_bg2 background, lets the base class
 * set up its views, and closes itself when the map_back image is tapped.
 */
package com.cydalin.geo.ui.circle

import android.os.Bundle
import android.widget.ImageView
import com.cydalin.geo.R
import com.cydalin.geo.ui.BaseBackActivity

class SecureActivity : BaseBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        findViewById<ImageView>(R.id.map_back).setOnClickListener { finish() }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_secure
    }

    override fun getBackgroundResId(): Int {
        return R.drawable.secure_bg2
    }
}
