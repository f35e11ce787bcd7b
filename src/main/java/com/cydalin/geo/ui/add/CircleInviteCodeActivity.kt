/*
 * Shows the current circle's invite code, its expiry time and a QR code, and lets the user share
 * an invite text. Mode flags read from the launching intent choose the title, the close or skip
 * control, and the analytics event sent on share. The circle comes from the live data of the
 * application-scoped CircleViewModel. The page fills in, and the share button is enabled, only
 * after a circle with a non-empty match_code is emitted.
 */
package com.cydalin.geo.ui.add

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.geofence.GeofenceGuideActivity
import kotlinx.android.synthetic.main.activity_circle_invite_code.*
import app.log.KLog
import com.king.zxing.util.CodeUtils
import app.util.DateUtils2

class CircleInviteCodeActivity : BaseBackActivity() {
    private lateinit var circleViewModel: CircleViewModel
    /**
     * True when the activity is opened with KEY_CREATE; it takes priority over guide mode when the
     * share event is chosen.
     */
    private var isCreateMode: Boolean = false
    /**
     * Set by the "KEY_GUID" extra, which CircleGuideSecondActivity passes when the user chooses to
     * create a circle.
     */
    private var isGuideMode: Boolean = false
    companion object {
        const val KEY_CREATE = "KEY_CREATE"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_invite_code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreateMode = intent.getBooleanExtra(KEY_CREATE, false)
        isGuideMode = intent.getBooleanExtra("KEY_GUID", false)
        if (isCreateMode) {
            text_title.text = getString(R.string.circle_create_title)
            hideBackButton()
            image_close.visibility = View.VISIBLE
            image_close.setOnClickListener {
                onCloseClicked(it)
            }
        }
        AnalyticsTracker.getInstance().trackEventParams("InvitePage")

        if (isGuideMode) {
            hideBackButton()
            text_skip.visibility = View.VISIBLE
            text_skip.setOnClickListener {
                onSkipClicked(it)
            }
        }

        circleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(CircleViewModel::class.java)

        // Stays disabled until showInviteCode runs, so the empty initial share text cannot be sent
        // before data arrives.
        button_send.isEnabled = false
        //update inviteCode Ui
        var shareUrl = ""
        // The observer and the click listener share the local shareUrl. Each emission with a code
        // replaces it with share_text, and a click sends the latest value. Emissions with a null
        // or empty code leave the page unchanged.
        circleViewModel.getCurCircleLive().observe(this, Observer<CircleBean> {
            KLog.info("updateCircle match_code=${it.match_code} ${it.name}")
            if (!it.match_code.isNullOrEmpty()) {
                showInviteCode(it)
                shareUrl = it.share_text
            }
        })

        button_send.setOnClickListener {
            onShareClicked(shareUrl, it)
        }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun onSkipClicked(view: View) {
        AnalyticsTracker.getInstance().trackEventParams("NewUserInviteClickDone")
        // Opens the next guide step without finishing this page.
        startActivity(Intent(view.context, GeofenceGuideActivity::class.java))
    }

    private fun onShareClicked(shareUrl: String, view: View) {
        if (isCreateMode) {
            AnalyticsTracker.getInstance().trackEventParams("CreateCircleShare")
        } else if (isGuideMode) {
            AnalyticsTracker.getInstance().trackEventParams("NewUserInviteTap")
        } else {
            AnalyticsTracker.getInstance().trackEventParams("InviteShare")
        }
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareUrl)
            type = "text/plain"
        }
        // The chooser uses this activity's title.
        startActivity(Intent.createChooser(sendIntent, title))
    }

    private fun showInviteCode(bean: CircleBean) {

        val code = bean.match_code

        code_view.text = code

        // The formatted expiry is placed into the string resource, and indexOf finds its first
        // occurrence. For example, in "Expires X" the date X starts at index 8, so only X is
        // coloured with color_main.
        val expire = DateUtils2.formatDateTimeFull(bean.match_code_expire)
        val tipsText = getString(R.string.circle_invite_time, expire)
        val startIndex = tipsText.indexOf(expire)
        val span = SpannableString(tipsText)
        // Colouring is skipped when the date is not found (-1) and also when it begins the text
        // (0).
        if (startIndex > 0) {
            span.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_main)),
                startIndex,
                startIndex + expire.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        // The expiry tip is shown in the text_code_error view.
        text_code_error.text = span
        button_send.isEnabled = true

        val shareUrl = bean.share_url
        // The QR code encodes share_url, with 600 as the size argument. When share_url is empty,
        // image_code keeps its previous image.
        if (shareUrl.isNotEmpty()) {
            val qr = CodeUtils.createQRCode(shareUrl, 600)
            KLog.info("shareUrl=$shareUrl")
            image_code.setImageBitmap(qr)
        }
    }
}
