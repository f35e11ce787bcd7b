/*
 * Lets a user join a circle by typing a code, or by scanning a QR code that fills the code in.
 * When the code view reports complete input, the code is posted as JSON to the join endpoint on an
 * IO thread, and the result is handled on the main thread. Success opens the map screen and
 * refreshes circles. Failure clears the input, shows the server message and, for one error code,
 * offers a discount or billing. The camera permission is requested before the scanner opens, its
 * result comes back through onActivityResult, and the newUser and fromQrScan flags steer the
 * analytics and extra steps in the callbacks.
 */
package com.cydalin.geo.ui.add

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.DynamicLinkInvite
import com.cydalin.geo.ui.add.scan.LiteCaptureActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.GuidePrefs
import com.cydalin.geo.ui.circle.MainMapActivity
import com.cydalin.geo.ui.geofence.GeofenceGuideActivity
import com.cydalin.geo.ui.widget.code.VerificationCodeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_circle_join.*
import org.json.JSONObject

class CircleJoinActivity : BaseBackActivity() {

  companion object

  /**
   * Read from the "KEY_GUID" extra in onCreate; it turns on the skip link, the keyboard listener
   * and the new-user analytics.
   */
  private var newUser = false
  /**
   * Set only when a scanned result parses, and cleared once a join response reports the scan, so
   * later typed codes are not counted as scans.
   */
  private var fromQrScan = false

  private lateinit var circleViewModel: CircleViewModel

  /**
   * The request codes tell the permission callback and the activity-result callback apart from
   * other requests.
   */
  private val permissionRequestCode = 202
  private val scanRequestCode = 101

  @SuppressLint("CheckResult")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    initViews()
    // This is read before the keyboard check below, which goes through isNewUser, the getter for
    // this same field.
    newUser = intent.getBooleanExtra("KEY_GUID", false)
    if (isNewUser) {
      registerKeyboardListener()
    }
    // The owner is the application instance rather than this activity, so the same CircleViewModel
    // is reached after this screen closes.
    circleViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(CircleViewModel::class.java)
    code_view.setInputCompleteListener(object : VerificationCodeView.InputCompleteListener {
      override fun onInputChanged() {
        KLog.info("inputContent",code_view.getInputContent())
        // Any edit hides the error left from the previous attempt.
        text_code_error.text = ""
        text_code_error.visibility  = View.GONE
      }

      override fun onInputCleared() {
        KLog.info("inputContent",code_view.getInputContent())
        text_code_error.text = ""
        text_code_error.visibility  = View.GONE
      }

      // Typed codes and codes placed by the scanner both reach the server only through this
      // callback.
      override fun onInputComplete() {
        val content = code_view.getInputContent()
        KLog.info("icv_input",code_view.getInputContent())
        val jsonObject = JSONObject()
        jsonObject.put("match_code", content)
        val requestBody =
          HttpParamUtils.getInstance().getPostBody(jsonObject.toString())
        KLog.info("json = $jsonObject")
        progressDialogHelper.show()
        ApiService.Builder.getApiServer().postJoinCircle(
          HashMap<String, String>(),
          requestBody
        )
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ t: ResponseBean<CircleBean> ->

            KLog.debug(t.toString())
            progressDialogHelper.dismiss()
            // Only code 0 counts as a join, but the events below are sent for every response that
            // reaches this branch, whatever its code.
            if (t.code == 0) {
              if (isFromQrScan()) {
                AnalyticsTracker.getInstance().trackEventParams("CircleJoined","join_type","qr_product")
              } else {
                AnalyticsTracker.getInstance().trackEventParams("CircleJoined","join_type","code")
              }
              handleJoinSuccess(t.data)
              // The joined circle's id is passed so the view model can reload circles around it.
              circleViewModel.requestAllCircle2(t.data.id, null)
            }
            if (isNewUser) {
              AnalyticsTracker.getInstance().trackEventParams("NewUserJoinDone","Result","Valid")
            }
            AnalyticsTracker.getInstance().trackEventParams("CodeDone", "Result", "Valid")
            AnalyticsTracker.getInstance().trackEventParams("JoinSubmitSuccess")
            if (isFromQrScan()) {
              setFromQrScan(false)
              AnalyticsTracker.getInstance().trackEventParams("ScanQR_Result", "Result", "Valid_Success")
            }
          }, { error: Throwable ->
            val responseBean = ApiErrorHandler.handleErrorWithBody(error, false)
            KLog.error(error.localizedMessage)
            progressDialogHelper.dismiss()
            // Clearing the input lets the user retype at once; the server message replaces the
            // hidden error text.
            code_view.clearInputContent()
            text_code_error.text = responseBean.msg
            text_code_error.visibility = View.VISIBLE
            // For code 40102 the invalid-code events are skipped and the discount or billing flow
            // runs instead.
            if (responseBean.code == 40102) {
              showDiscountOrBilling()
            } else {
              if (isNewUser) {
                AnalyticsTracker.getInstance().trackEventParams("NewUserJoinDone","Result","Invalid")
              }
              AnalyticsTracker.getInstance().trackEventParams("CodeDone", "Result", "Invalid")
              if (isFromQrScan()) {
                setFromQrScan(false)
                AnalyticsTracker.getInstance().trackEventParams("ScanQR_Result", "Result", "Valid_Fail")
              }
            }
          })
      }
    })
    // The code view is focused and the keyboard raised as soon as the page opens.
    code_view.prepareInput()
    code_view.getEditText().requestFocus()
    code_view.showSoftInput()
    AnalyticsTracker.getInstance().trackEventParams("JoinCirclePage")

    // Only new users can skip joining and go on to the geofence guide.
    if (newUser) {
      text_skip.visibility = View.VISIBLE
      text_skip.setOnClickListener {
        AnalyticsTracker.getInstance().trackEventParams("NewUserJoinSkip")
        startActivity(Intent(it.context, GeofenceGuideActivity::class.java))
      }
    }

    text_scan.setOnClickListener {
      AnalyticsTracker.getInstance().trackEventParams("JoinCirclePage_ClickScanQR")

      requestCameraAndScan()
    }
  }

  override fun getLayoutId(): Int {
    return R.layout.activity_circle_join
  }

  /**
   * Members get nothing here; for others, the callback given to the discount prompt opens billing.
   */
  fun showDiscountOrBilling() {
    if (!AccountManager.getInstanceHolder().isMember()) {
      DiscountHelp.showDiscount(this) {
        openBilling()
      }
    }
  }

  private fun openBilling() {
    val intent = Intent(getActivityContext(), BillingActivity::class.java)
    // "KEY_FROM" tells the billing screen which page sent the user.
    intent.putExtra("KEY_FROM", "joincircle")
    startActivity(intent)
  }

  /**
   * Returns true only when the scanner starts at once; false means a permission request is pending
   * and onRequestPermissionsResult starts the scanner if it is granted.
   */
  fun requestCameraAndScan(): Boolean {
    if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      startScanner()
      return true
    } else {
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
    }
    return false
  }

  private fun startScanner() {
    startActivityForResult(Intent(this, LiteCaptureActivity::class.java), scanRequestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int,
                                          permissions: Array<out String>,
                                          grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // An empty grantResults array means the request was interrupted, so the scanner does not
    // start.
    if (requestCode == permissionRequestCode
        && grantResults.isNotEmpty()
        && allGranted(grantResults)) {
      startScanner()
    }
  }

  /**
   * Returns true for an empty array, which is why the caller checks isNotEmpty first.
   */
  private fun allGranted(grantResults: IntArray): Boolean {
    for (i in grantResults) {
      if (i != PackageManager.PERMISSION_GRANTED) {
        return false
      }
    }
    return true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == scanRequestCode) {
      var success = false
      val result = data?.getStringExtra(LiteCaptureActivity.getResultKey())
      if (result != null) {
        // For example, "join?code=AB12" splits into "join?" and "AB12", and "AB12" is used; a
        // result with no "code=", or with it twice, does not give two parts and is logged as
        // invalid.
        val split = result.split("code=")
        if (split.size == 2) {
          success = true
          KLog.info("onActivityResult=" + split[1])
          // The flag is set before the text so that the join callback sees it when it runs.
          setFromQrScan(true)
          // The scanned code goes into the same edit field the user types in, so the code view
          // handles it as typed input.
          code_view.getEditText().setText(split[1])
        }
      }
      if (!success) {
        AnalyticsTracker.getInstance().trackEventParams("ScanQR_Result", "Result", "Invalid")
      }
    }
  }

  val isNewUser: Boolean
    get() = newUser

  fun isFromQrScan(): Boolean {
    return fromQrScan
  }

  fun setFromQrScan(fromQrScan: Boolean) {
    this.fromQrScan = fromQrScan
  }

  /**
   * This activity is not finished, so it stays under the map screen.
   */
  private fun handleJoinSuccess(data: CircleBean) {
    if (newUser) {
      AnalyticsTracker.getInstance().trackEventParams("NewUserMap")
      GuidePrefs.onNewUserJoined(getActivityContext())
    }
    DynamicLinkInvite(getActivityContext()).saveJoinedCircleId(data.id)
    startActivity(Intent(getActivityContext(), MainMapActivity::class.java))
  }

  private fun registerKeyboardListener() {
    val rootView = window.decorView.findViewById<View>(android.R.id.content)
    // The listener runs on every layout pass and shows view_bottom only while the keyboard is up.
    rootView.viewTreeObserver.addOnGlobalLayoutListener {
      if (isKeyboardShown(rootView)) {
        findViewById<View>(R.id.view_bottom).visibility = View.VISIBLE
      } else {
        findViewById<View>(R.id.view_bottom).visibility = View.GONE
      }
    }
  }

  // The soft keyboard counts as shown when it covers more than 100dp of the view.
  private fun isKeyboardShown(view: View): Boolean {
    val r = Rect()
    view.getWindowVisibleDisplayFrame(r)
    val metrics = view.resources.displayMetrics

    // For example, at density 2.75 the threshold is 275px, and a view bottom of 2000 against a
    // visible bottom of 1200 gives 800, so the keyboard counts as shown.
    val heightDiff = view.bottom - r.bottom

    return heightDiff > 100 * metrics.density
  }
}
