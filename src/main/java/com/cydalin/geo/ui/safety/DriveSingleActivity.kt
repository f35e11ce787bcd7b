/*
 * Shows the drive details of one circle member. onCreate reads the circle and member ids from the
 * intent, adds a DriveMemberFragment only on first creation, and fills the header avatar and name
 * from the current circle in an application-scoped CircleViewModel.
 */
package com.cydalin.geo.ui.safety

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import image.AvatarLoader

class DriveSingleActivity : BaseBackActivity() {
    private lateinit var circleViewModel: CircleViewModel
    private var circleId: Int = 0
    private var memberId: Int = 0

    companion object {
        const val KEY_MEMBER = "KEY_MEMBER"
        const val KEY_CIRCLE = "KEY_CIRCLE"
    }

    override fun getLayoutId(): Int = R.layout.activity_drive_single

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        circleId = intent.getIntExtra(KEY_CIRCLE, 0)
        memberId = intent.getIntExtra(KEY_MEMBER, 0)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy; commitNow attaches it at once.
        if (savedInstanceState == null) {
            val fragment = DriveMemberFragment.Factory.newInstance(circleId, memberId, "Drive_Person")
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitNow()
        }

        // MainApplication is the store owner here, so every screen that asks it for
        // CircleViewModel gets the same instance and the same current circle.
        circleViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(CircleViewModel::class.java)

        // If there is no current circle, or it has no member list, the header stays empty; if
        // several members match memberId, the last one fills the header.
        circleViewModel.getCurCircleLive().value?.member?.let { members ->
            members.forEach {
                if (it.uid == memberId) {
                    AvatarLoader.loadAvatar(this, it.avatar, it.username, findViewById<ImageView>(R.id.image_avatar))
                    findViewById<TextView>(R.id.text_name).text = it.username
                }
            }
        }
    }
}
