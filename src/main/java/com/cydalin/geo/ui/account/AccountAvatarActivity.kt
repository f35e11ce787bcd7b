/*
 * Lets the user set a profile avatar, optionally along with a username passed in the intent, and
 * posts the result to the server. onCreate reads TYPE_LOGIN and TYPE_NAME, chooses which buttons
 * show, and creates an AvatarImagePicker that receives the activity and permission results
 * forwarded below. Confirm sends the picked image as Base64 and skip sends "#", both through
 * uploadAvatar. On a zero response code it marks a pending public key uploaded, resets circle keys
 * if the server reports the key changed, refreshes user info, finishes the task's activities and,
 * in the login flow, routes onward.
 */
package com.cydalin.geo.ui.account

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.json.CipherManager
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.StartupNavigator
import com.cydalin.geo.ui.login.LoginViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class AccountAvatarActivity : BaseBackActivity() {

    private lateinit var mUserViewModel: LoginViewModel
    private lateinit var mAccountAvatarAddView: AvatarImagePicker

    /**
     * Hides the dim background and the dialog container when the picker closes; it keeps the
     * activity reference only to look up those two views.
     */
    class AvatarDismissListener(private val activity: AccountAvatarActivity): AvatarImagePicker.DismissCallback {
        override fun onDismiss() {
            activity.findViewById<View>(R.id.dialog_above_navigation_bg).visibility = View.GONE
            activity.findViewById<FrameLayout>(R.id.dialog_container).visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_avatar
    }

    override fun getPopupLayoutId(): Int {
        return R.layout.layout_avatar_popupwindow
    }

    /**
     * Shows the dim layer and container before opening the picker. A tap on the background hides
     * both views directly, without going through the picker's dismiss callback.
     */
    private fun onAvatarAddClick(view: View) {
        findViewById<View>(R.id.dialog_above_navigation_bg).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.dialog_container).visibility = View.VISIBLE
        mAccountAvatarAddView.show(AvatarDismissListener(this))
        findViewById<View>(R.id.dialog_above_navigation_bg).setOnClickListener { v ->
            onDialogBackgroundClick(v)
        }
    }

    private fun onDialogBackgroundClick(view: View) {
        findViewById<View>(R.id.dialog_above_navigation_bg).visibility = View.GONE
        findViewById<FrameLayout>(R.id.dialog_container).visibility = View.GONE
    }

    /**
     * Skipping still performs an upload, so a non-empty username and any pending public key are
     * sent along with the placeholder avatar.
     */
    private fun onSkipClick(username: String?, fromLogin: Boolean, view: View) {
        AnalyticsTracker.getInstance().trackEventParams("ProfilePageSkip")
        // "#" is sent as the avatar when no image is chosen
        uploadAvatar("#", username, fromLogin, view)
    }

    private fun onConfirmClick(username: String?, fromLogin: Boolean, view: View) {
        // Returns silently when the picker has not set imageUri2, so the confirm button does
        // nothing until an image is chosen.
        val uri = mAccountAvatarAddView.imageUri2 ?: return

        AnalyticsTracker.getInstance().trackEventParams("ProfilePageDone")
        val inputStream  =  contentResolver.openInputStream(uri)
        // Reads the whole image into memory and encodes it with Base64.DEFAULT, which inserts line
        // breaks into the output; the log records only the encoded length.
        val encoded = Base64.encodeToString(inputStream?.use { it.readBytes() },Base64.DEFAULT)
        KLog.info("json = ${encoded.length}")
        uploadAvatar(encoded, username, fromLogin, view)
    }

    /**
     * Posts the avatar, the username when it is non-empty, and the public key when CipherManager
     * reports isPublicKeyPending. The request is sent for the current account uid.
     */
    private fun uploadAvatar(encoded: String, username: String?, fromLogin: Boolean, view: View) {
        val json = JSONObject()
        json.put("avatar", encoded)
        if (!username.isNullOrEmpty()) {
            json.put("username", username)
        }
        // The same pending flag is checked again in the success callback before
        // markPublicKeyUploaded is called.
        if (CipherManager.getInstance().isPublicKeyPending) {
            json.put("public_key", CipherManager.getInstance().publicKey)
        }
        // The tapped view stays unclickable until either callback restores it, which blocks repeat
        // submissions while the request is in flight.
        view.isClickable = false
        progressDialogHelper.show()
        // The request runs on the IO scheduler and its results are delivered on the main thread,
        // so the callbacks can touch the dialog and views.
        val phoneObservable = ApiService.Builder.getApiServer()
            .postSetUserInfo(AccountManager.getInstanceHolder().userInfo?.uid.toString(),
                HttpParamUtils.getInstance().getPostBody(json.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        phoneObservable.subscribe({
            progressDialogHelper.dismiss()
            view.isClickable = true
            KLog.info(it.toString())
            // A non-zero code only clears the busy state; no message or retry follows in that
            // case.
            if (it.code == 0) {
                AnalyticsTracker.getInstance().trackEventParams("ProfilePageDone_Result", "Result", "Success")
                if (CipherManager.getInstance().isPublicKeyPending) {
                    CipherManager.getInstance().markPublicKeyUploaded()
                }
                if (it.data.public_key_changed) {
                    CircleKeyHandle.resetKeys()
                }
                mUserViewModel.requestUserInfo { _,_ ->}
                // finishAffinity closes this activity and those below it in the same task; in the
                // login flow it then routes onward with an empty argument.
                finishAffinity()
                if (fromLogin) {
                    StartupNavigator.routeToPermissionsOrMap(getActivityContext(), "")
                }
            }
        }, {
            view.isClickable = true
            progressDialogHelper.dismiss()
            // ApiErrorHandler converts the throwable, and its code becomes the Fail_Msg analytics
            // value.
            val apiError = ApiErrorHandler.handleError(it)
            AnalyticsTracker.getInstance().trackEvent("ProfilePageDone_Result", JSONObject().apply {
                put("Result", "Fail")
                put("Fail_Msg", apiError.code.toString())
            })
            KLog.info(apiError.toString())
            it.printStackTrace()

            KLog.error(it.localizedMessage)

        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsTracker.getInstance().trackEventParams("ProfilePage")

        // The ViewModel is stored on the application object, so other screens using the same owner
        // share this LoginViewModel instance.
        mUserViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[LoginViewModel::class.java]

        // TYPE_LOGIN defaults to true, so an intent without it is treated as the login flow: the
        // OK button is hidden and Skip stays visible.
        val formLogin = intent.getBooleanExtra("TYPE_LOGIN", true)
        val username = intent.getStringExtra("TYPE_NAME")

        if (formLogin) {
            findViewById<TextView>(R.id.button_ok).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.button_ok).text = getString(R.string.set)
            findViewById<TextView>(R.id.text_skip).visibility = View.GONE
        }

        mAccountAvatarAddView = AvatarImagePicker(this, findViewById<RelativeLayout>(R.id.root_container), false)
        findViewById<RelativeLayout>(R.id.layout_avatar_add).setOnClickListener { v ->
            onAvatarAddClick(v!!)
        }

        // Both listeners capture the username and flag read from the intent when the activity is
        // created.
        val skipListener: (View) -> Unit = {
            onSkipClick(username, formLogin, it)
        }

        findViewById<TextView>(R.id.text_skip).setOnClickListener {
            skipListener.invoke(it)
        }

        val confirmListener: (View) -> Unit = {
            onConfirmClick(username, formLogin, it)
        }

        findViewById<TextView>(R.id.button_ok).setOnClickListener {
            confirmListener.invoke(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the picker after super, so the picker can handle the request codes
        // it issued.
        mAccountAvatarAddView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mAccountAvatarAddView.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
