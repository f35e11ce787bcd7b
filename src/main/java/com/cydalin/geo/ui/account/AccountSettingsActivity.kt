/*
 * An account settings screen that shows the signed-in user's name, avatar and email, and routes
 * each row tap to its own action. Renaming uses an edit dialog and a user-info POST. Password and
 * account deletion open other activities, and membership opens either the membership screen or
 * billing, depending on member status. Avatar picking runs through an AvatarImagePicker overlay
 * that is shown and hidden by toggling two views. Name and avatar come from an application-scoped
 * LoginViewModel through LiveData, and view lookups go through a small id-keyed cache.
 */
package com.cydalin.geo.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.cydalin.geo.R
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.login.LoginCodeVerifyActivity
import com.cydalin.geo.ui.login.LoginViewModel
import com.cydalin.geo.ui.login.WsidWebActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import image.AvatarLoader

class AccountSettingsActivity : BaseBackActivity() {
    /**
     * Assigned near the end of onCreate, so the picker must exist before any permission or
     * activity result is forwarded to it.
     */
    private lateinit var accountAvatarAddView: AvatarImagePicker
    private lateinit var userViewModel: LoginViewModel

    /**
     * Hides the same two overlay views as hideAvatarDialog. It keeps a reference to the activity
     * so that the picker can trigger the hiding when it dismisses itself.
     */
    private class DismissListener(private val activity: AccountSettingsActivity) :
        AvatarImagePicker.DismissCallback {
        override fun onDismiss() {
            activity.findView(R.id.dialog_above_navigation_bg)!!.visibility = View.GONE
            (activity.findView(R.id.dialog_container) as FrameLayout).visibility = View.GONE
        }
    }

    /**
     * Opens an edit dialog prefilled with the current username and sends the new name to the
     * server when the user confirms.
     */
    private fun onNameClick(view: View) {

        DialogFactory.getInstance().showEditDialog(
            (findView(R.id.layout_name) as RelativeLayout).context,
            getString(R.string.circle_edit_name),
            AccountManager.getInstance().getUserInfo()?.username,
            R.string.ok,
            R.string.cancel,
            true,
            object : DialogFactory.DialogListener {
                override fun onConfirm(viewDialog: CustomDialog, text: String) {

                    viewDialog.dismiss()

                    KLog.info("rename =$text")
                    val jsonObject = JSONObject()
                    // A blank or whitespace-only entry sends no request. The dialog is already
                    // dismissed, so such input is dropped without notice. Other input is trimmed,
                    // so "  Ann " is sent as "Ann".
                    if (!TextUtils.isEmpty(text.trim())) {
                        jsonObject.put("username", text.trim())
                        val json = jsonObject.toString()
                        val requestBody =
                            HttpParamUtils.getInstance().getPostBody(json)
                        KLog.info("json = $jsonObject")
                        ApiService.Builder.getApiServer().requestSetUserInfo(
                            AccountManager.getInstance().getUserInfo()?.uid.toString(), requestBody)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                KLog.info(it.toString())
                                // Only code 0 triggers a refresh. Any other code is logged and
                                // nothing else happens. The empty callback means the refreshed
                                // name reaches the screen only through the LiveData observer set
                                // in onCreate.
                                if (it.code == 0) {
                                    userViewModel.requestUserInfo { _, _ ->

                                    }
                                }

                            }, {

                                // Network and parse failures are only logged, and nothing is shown
                                // to the user.
                                KLog.info(ApiErrorHandler.handleError(it).toString())

                                KLog.error(it.localizedMessage)
                            })
                    }
                }

                override fun onCancel() {

                }
            })
    }

    private fun onPasswordClick(view: View) {
        // Without cached user info the tap does nothing.
        val userInfo = AccountManager.getInstance().getUserInfo() ?: return
        WsidWebActivity.startWithEmail(getActivity(), userInfo.email)
    }

    private fun onMembershipClick(view: View) {
        // Members go to the membership screen. Everyone else goes to billing, tagged with KEY_FROM
        // "membership".
        if (AccountManager.getInstance().isMember()) {
            val intent = Intent(getActivity(), AccountMembershipActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(getActivity(), BillingActivity::class.java)
            intent.putExtra("KEY_FROM", "membership")
            startActivity(intent)
        }
    }

    private fun onDeleteAccountClick(view: View) {

        val intent = Intent(getActivity(), LoginCodeVerifyActivity::class.java)

        // The email is read from the displayed text view, which onCreate fills once from
        // AccountManager.
        intent.putExtra("KEY_EMAIL", (findView(R.id.text_email) as TextView).text)
        intent.putExtra("DELETE_ACCOUNT", true)
        startActivity(intent)
    }

    private fun onNumberClick(view: View) {

        // Both overlay views must be made visible before the picker is shown. Tapping the
        // background closes the overlay, and each tap replaces the previous click listener.
        findView(R.id.dialog_above_navigation_bg)!!.visibility = View.VISIBLE
        (findView(R.id.dialog_container) as FrameLayout).visibility = View.VISIBLE

        accountAvatarAddView.show(DismissListener(this))
        findView(R.id.dialog_above_navigation_bg)!!.setOnClickListener {
            hideAvatarDialog(it)
        }
    }
    /**
     * Hides the overlay views directly, without calling into the picker.
     */
    private fun hideAvatarDialog(view: View) {

        // 关闭对话框
        findView(R.id.dialog_above_navigation_bg)!!.visibility = View.GONE
        (findView(R.id.dialog_container) as FrameLayout).visibility = View.GONE
    }


    //<editor-fold defaultstate="collapsed" desc="生命周期">
    override fun getLayoutId(): Int = R.layout.activity_account_set

    override fun getPopupLayoutId(): Int = R.layout.layout_avatar_popupwindow

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded unfiltered, so the picker receives all request codes.
        accountAvatarAddView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModelStoreOwner is the application, not this activity, so the model outlives
        // this screen. Any other code that uses the same owner receives the same instance.
        userViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(LoginViewModel::class.java)
        // The observer is tied to this activity's lifecycle. It updates the name text and reloads
        // the avatar each time new user info is posted.
        userViewModel.getUserInfoLiveData().observe(this, Observer {
            (findView(R.id.text_name) as TextView).text = it.username
            AvatarLoader.loadAvatar(this, it.avatar, it.username, findView(R.id.image_avatar) as ImageView)
        })
        val textEmail = findView(R.id.text_email) as TextView
        // The email is set once at creation and is not observed, so it does not change while this
        // screen is open.
        textEmail.text = AccountManager.getInstance().getUserInfo()?.email
        (findView(R.id.layout_name) as RelativeLayout).setOnClickListener { onNameClick(it) }
        // Without a Cydalin uid there is no password, email or account deletion to manage, so
        // those rows are hidden. Their click listeners are still set but cannot be reached.
        if (AccountManager.getInstance().hasNoWsUid()) {
            (findView(R.id.layout_password) as LinearLayout).visibility = View.GONE
            (findView(R.id.layout_delete_account) as LinearLayout).visibility = View.GONE
            (findView(R.id.layout_email) as RelativeLayout).visibility = View.GONE
        }
        (findView(R.id.layout_password) as LinearLayout).setOnClickListener { onPasswordClick(it) }
        (findView(R.id.layout_membership) as LinearLayout).setOnClickListener { onMembershipClick(it) }
        (findView(R.id.layout_delete_account) as LinearLayout).setOnClickListener { onDeleteAccountClick(it) }
        // Created after the layout is inflated, because it needs root_container as its host view.
        accountAvatarAddView = AvatarImagePicker(this, findView(R.id.root_container) as RelativeLayout, true)

        (findView(R.id.layout_number) as LinearLayout).setOnClickListener(View.OnClickListener {

            onNumberClick(it)
        })


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        accountAvatarAddView.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    //</editor-fold>


    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * On a miss it calls findViewById and caches only non-null results, so an id that is absent is
     * searched again on every call. Cached views stay referenced for as long as the activity
     * exists.
     */
    fun findView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
