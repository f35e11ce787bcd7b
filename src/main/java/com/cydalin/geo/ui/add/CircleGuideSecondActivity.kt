/*
 * Second step of the new-user guide: the user types a circle code, scans a QR code, or goes on to
 * create a circle. A typed or scanned code goes through joinCircle. joinCircle posts the code to
 * the server off the main thread. On success it opens the map and asks the shared CircleViewModel
 * to reload circles. On failure it shows the server's message and may offer billing. Scanning
 * first passes the camera permission check, and the scanned code comes back through
 * onActivityResult.
 */
package com.cydalin.geo.ui.add

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.DynamicLinkInvite
import com.cydalin.geo.ui.add.scan.LiteCaptureActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.GuidePrefs
import com.cydalin.geo.ui.circle.MainMapActivity
import com.cydalin.geo.ui.widget.code.VerificationCodeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_circle_guide_second.*
import app.log.KLog
import org.json.JSONObject

class CircleGuideSecondActivity : BaseBackActivity() {
    /**
     * Set just before each joinCircle call and read in its success callback, which uses it to tag
     * the analytics source as QR code or typed code.
     */
    private var fromQrCode: Boolean = false
    /**
     * Held so that onDestroy can dispose a pending join request before its callbacks touch views.
     */
    private var joinDisposable: Disposable? = null
    private lateinit var viewModel: CircleViewModel
    /**
     * The two request codes differ so that permission results and scan results each reach their
     * own handler.
     */
    private val MY_REQUEST_CODE = 202
    private val SCAN_CODE = 101

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_guide_second
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBackButton()
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
        AnalyticsTracker.getInstance().trackEventParams("NewUserJoinOrCreate")
        // The submit button starts dimmed; onInputComplete brightens and enables it once the code
        // input is complete.
        btn_submit.alpha = 0.5f
        // The provider is scoped to the application instance, so this activity and
        // CircleInviteCodeActivity both get the same CircleViewModel.
        viewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(CircleViewModel::class.java)
        code_view.setInputCompleteListener(object:VerificationCodeView.InputCompleteListener{
            override fun onInputChanged() {
                KLog.info("inputContent",code_view.inputContent)
                // Any edit clears an error message left by joinCircle's failure path.
                text_code_error.text = ""
                text_code_error.visibility = View.GONE
            }
            override fun onInputIncomplete() {
                KLog.info("inputContent",code_view.inputContent)
                text_code_error.text = ""
                text_code_error.visibility = View.GONE
                btn_submit.isEnabled = false
                btn_submit.alpha = 0.5f
            }
            override fun onInputComplete() {
                btn_submit.isEnabled = true
                btn_submit.alpha = 1.0f
            }
        })

        code_view.initInput()
        code_view.focusInput()
        btn_submit.setOnClickListener {
            onSubmitClicked(it)
        }
        text_scan.setOnClickListener {
            onScanClicked(it)
        }
        btn_create.setOnClickListener {
            onCreateClicked(it)
        }
    }



    private fun onSubmitClicked(view: View) {
        val codeText = code_view.getInputContent()
        KLog.info("icv_input",code_view.inputContent)
        // Reset here because an earlier scan may have left it true.
        fromQrCode = false
        joinCircle(codeText)
    }

    private fun onScanClicked(view: View) {
        checkCameraPermission()
    }

    /**
     * Returns true only when the permission is already held and the scanner has started. Otherwise
     * it asks for the permission, and the answer arrives later in onRequestPermissionsResult.
     */
    fun checkCameraPermission():Boolean{
        //未成功授权
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //活动申请权限
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), MY_REQUEST_CODE)
        } else {
            startScan()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            SCAN_CODE -> {
                val result = data?.getStringExtra(LiteCaptureActivity.getResultKey())
                // When data is null or has no result extra, nothing happens.
                if (result != null) {
                    // Keeps only results with exactly one "code=". For example, "join?code=AB12"
                    // splits into "join?" and "AB12", and the join uses AB12. Text without the
                    // marker gives one part and is ignored, and text with it twice gives three
                    // parts and is also ignored.
                    val whitespace = result.split("code=")
                    if (whitespace.size == 2) {
                        KLog.info("onActivityResult=${whitespace[1]}")
                        fromQrCode = true
                        // Puts the scanned code into the input cells before the request is sent.
                        code_view.getEditText().setText(whitespace[1])
                        joinCircle(whitespace[1])
                    }
                }
            }
        }

    }

    private fun onCreateClicked(view: View) {
        GuidePrefs.setGuide(this, true)
        val intent = Intent(view.context, CircleInviteCodeActivity::class.java)
        // This extra name must match the one CircleInviteCodeActivity reads to switch into guide
        // mode.
        intent.putExtra("KEY_GUID", true)
        startActivity(intent)
        AnalyticsTracker.getInstance().trackEventParams("NewUserCreateCircle")
    }

    private fun joinCircle(matchCode: String) {
        val json = JSONObject()
        json.put("match_code", matchCode)
        // The request body is {"match_code": code}, wrapped by HttpParamUtils.
        val body = HttpParamUtils.getInstance().getPostBody(json.toString())
        KLog.info("json = $json")
        progressDialogHelper.show()
        // The request runs on the io scheduler, and both callbacks run on the main thread because
        // they update views and dismiss the dialog.
        joinDisposable = ApiService.Builder.getApiServer().postJoinCircle(
            HashMap<String, String>(0),
            body
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                KLog.debug(it.toString())
                progressDialogHelper.dismiss()
                // A response with a non-zero code only dismisses the dialog; no message is shown.
                if (it.code == 0) {
                    if(getFromQrCode()){
                        AnalyticsTracker.getInstance().trackEventParams("NewUserJoinDone","Source","QRCode")
                    }else{
                        AnalyticsTracker.getInstance().trackEventParams("NewUserJoinDone","Source","CircleCode")
                    }
                    openCircleHome(it.data)
                    // Refreshes circles in the shared view model, passing the joined circle's id.
                    viewModel.requestAllCircle2(it.data.id, null)
                }
            }, {
                val bean=  ApiErrorHandler.handleErrorWithBody(it, false)
                KLog.error(it.localizedMessage)
                progressDialogHelper.dismiss()
                // Empties the code cells and shows the server's message below them.
                code_view.clearInput()
                text_code_error.text = bean.msg
                text_code_error.visibility = View.VISIBLE
                // Billing is considered only for error code 40102, and showBillingIfNeeded then
                // opens it only for non-members.
                if (bean.code == 40102) {
                    showBillingIfNeeded()
                }
            })
    }

    private fun openCircleHome(bean: CircleBean) {
        // Clears the guide flag that onCreateClicked set and records the joined circle id before
        // opening the map. This method does not finish the activity.
        GuidePrefs.resetGuide(getActivityContext())
        DynamicLinkInvite(getActivityContext()).saveJoinedCircleId(bean.id)
        startActivity(Intent(getActivityContext(), MainMapActivity::class.java))
    }

    fun showBillingIfNeeded() {
        if (!AccountManager.getInstanceHolder().isMember) {
            val intent = Intent(getActivityContext(), BillingActivity::class.java)
            intent.putExtra("KEY_FROM", "new_user_guide")
            startActivity(intent)
        }
    }

    private fun startScan() {
        val intent = Intent(this, LiteCaptureActivity::class.java)
        startActivityForResult(intent, SCAN_CODE)
    }

     fun getFromQrCode(): Boolean {
         return fromQrCode;
     }

    override fun onDestroy() {
        // Disposing before super stops a late join response from updating views of a destroyed
        // activity.
        joinDisposable?.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == MY_REQUEST_CODE){
            // allZero returns true for an empty array, so the size check keeps an empty result
            // from starting the scanner. A denial does nothing.
            if(grantResults.isNotEmpty() && allZero(grantResults)){
                //用户授权成功
                startScan()
            }
        }
    }

    /**
     * Returns false at the first entry that is not PERMISSION_GRANTED, and true when every entry
     * is granted, including when there are none.
     */
    private fun allZero(grantResults: IntArray):Boolean{
        for(i in grantResults){
            if(i != PackageManager.PERMISSION_GRANTED){
                return false
            }
        }
        return true
    }
}
