/*
 * Runs a feedback form and submits it to the account service. The send button is enabled only
 * while the email and content fields are non-empty. Tapping send shows a progress dialog, then
 * authenticates through the shared LoginViewModel. On success it either uploads the log file to
 * OSS first (when the log row is checked) or posts straight away. sendFeedback is the single end
 * point that dismisses the dialog, and on a successful post it shows a toast and closes the
 * screen.
 */
package com.cydalin.geo.ui.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.log.AppEnvironment
import app.log.KLog
import app.ui.dialog.ToastUtil
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.AuthHeaderProvider
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.HostChecker
import com.cydalin.geo.core.network.OssProxy
import com.cydalin.geo.core.network.bean.FeedbackBean
import com.cydalin.geo.core.network.bean.OssTokenBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.UserBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.login.LoginViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FeedbackActivity : BaseBackActivity() {
	private lateinit var feedbackTypeView: FeedbackTypeDialogView
	/**
	 * Written both to the top-level product_id and to the nested via.source.from block in
	 * sendFeedback.
	 */
	private val productId = 10796
	/**
	 * Starts true, so the log upload is tried unless the user taps the log row; it is read only
	 * once authentication succeeds.
	 */
	private var logChecked = true
	private lateinit var userViewModel: LoginViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setupContentView()

		findViewById<FrameLayout>(R.id.dialog_container).visibility = View.VISIBLE
		// The ViewModelStoreOwner is the application, not this activity, so the same
		// LoginViewModel instance is shared with other screens using that owner and outlives this
		// activity.
		userViewModel = ViewModelProvider(MainApplication.getInstance(),
			ViewModelProvider.AndroidViewModelFactory.getInstance(mContext.application)).get(
			LoginViewModel::class.java)
		// Must run after setupContentView, because every view here is looked up by id.
		setupViews()
	}

	override fun getLayoutId(): Int {
		return R.layout.feedback_fragment
	}

	fun setupViews() {
		feedbackTypeView = FeedbackTypeDialogView(findViewById<LinearLayout>(R.id.layout_type),
			findViewById<ScrollView>(R.id.scrollView),mContext)

		findViewById<EditText>(R.id.text_email).setText(
			AccountManager.getInstanceHolder().getUserInfo()?.email)
		findViewById<TextView>(R.id.button_send).setOnClickListener { onSendClicked(it) }
		findViewById<TextView>(R.id.button_send).isEnabled = false
		findViewById<LinearLayout>(R.id.layout_log).setOnClickListener { onLogCheckClicked(it) }
		// The watchers are bound after the email is prefilled, so that setText does not call
		// updateSendButton; the button stays disabled until the next edit in any of the three
		// fields.
		bindTextChangedListener(findViewById<EditText>(R.id.text_email)) { updateSendButton() }
		bindTextChangedListener(findViewById<EditText>(R.id.text_subject)) { updateSendButton() }
		bindTextChangedListener(findViewById<EditText>(R.id.edit_content)) { updateSendButton() }

	}

	/**
	 * Only afterTextChanged forwards anything: the field's full current text, after each edit.
	 */
	private fun bindTextChangedListener(
		text: EditText,
		l: (String) -> Unit,
	) {
		text.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(
				s: CharSequence,
				start: Int,
				count: Int,
				after: Int,
			) {
			}

			override fun onTextChanged(
				s: CharSequence,
				start: Int,
				before: Int,
				count: Int,
			) {
			}

			override fun afterTextChanged(s: Editable?) {
				l(s.toString())
			}
		})
	}

	private fun updateSendButton() {
		val buttonSend = findViewById<TextView>(R.id.button_send)
		buttonSend.isEnabled = false
		val email = findViewById<EditText>(R.id.text_email)
		if (email.text.isNullOrEmpty())
			return
		val edit_content = findViewById<EditText>(R.id.edit_content)
		if (edit_content.text.isNullOrEmpty())
			return
		findViewById<TextView>(R.id.button_send).isEnabled = true
	}

	private fun onSendClicked(view: View) {
		progressDialogHelper.show()
		// On auth failure only the dialog is dismissed and the form stays for a retry. When
		// tryUploadLog returns false (no log file), the feedback is sent without an attachment.
		val callback : (Boolean, ResponseBean<*>) -> Unit = { isSuccess: Boolean, responseBean: ResponseBean<*> ->
			if (!isSuccess ){
				progressDialogHelper.dismiss()
			}else if (logChecked){
				// Try upload log
				if (!tryUploadLog()) {
					sendFeedback(null)
				}
			}else{
				sendFeedback(null)
			}

		}
		// Both auth paths report through the same callback.
		if (AccountManager.getInstanceHolder().hasNoWsUid())
		{
			userViewModel.requestShortAccessToken(callback)
		}
		else{
			userViewModel.requestAutoLogin(callback)
		}
	}

	private fun onLogCheckClicked(view: View) {
		logChecked = !logChecked
		val imageCheck: ImageView = findViewById(R.id.image_log_check)
		imageCheck.setImageResource(
			if (logChecked) R.drawable.ic_choose_green else R.drawable.ic_choose_gray)
	}

	/**
	 * Try upload log file
	 *
	 * @return false if there is no log file to upload
	 */
	private fun tryUploadLog(): Boolean {
		// Returns true as soon as the credential request is started. The feedback is then sent
		// from the async callbacks below, so a true result means the caller must not send it
		// again.
		val file = KLog.getLogFile()
		if (!file.exists()) {
			return false
		}

		val map: MutableMap<String, String> = HashMap()
		map["op"] = "rw"
		KLog.info(map.toString())
		HostChecker.getAccountService(application)
			.requestOssCredential(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ responseBean: ResponseBean<OssTokenBean> ->
				KLog.info(responseBean.toString())
				val proxy = OssProxy(AppEnvironment.getContext(), responseBean.data)
				val ossTokenBean = responseBean.data
				// Example: upload_dir "logs/", time 123, file "app.log" gives "logs/123_app.log".
				val path = ossTokenBean.upload_dir + System.currentTimeMillis() + "_" + file.name
				// Each branch below, including the credential error handler, ends in one
				// sendFeedback call, which dismisses the dialog.
				proxy.putFile(path, file) { isSuccess: Boolean ->
					if (isSuccess) {
						val attachment = FeedbackBean.Attachment()
						attachment.path = path
						attachment.bucket = ossTokenBean.bucket
						attachment.file_name = file.name
						attachment.file_size = file.length()
						attachment.region = ossTokenBean.region
						attachment.file_type = "text/plain"
						sendFeedback(attachment)
					} else {
						sendFeedback(null)
					}
				}
			}
			) { throwable ->
				KLog.info(ApiErrorHandler.handleError(throwable).toString())
				KLog.error(throwable.localizedMessage)
				sendFeedback(null)
			}
		return true
	}

	private fun sendFeedback(attachment: FeedbackBean.Attachment?) {

		// An empty subject falls back to the text currently shown in text_type.
		var feedbackTitle = findViewById<EditText>(R.id.text_subject).text.toString()
		if (feedbackTitle.isEmpty()) {
			feedbackTitle = findViewById<TextView>(R.id.text_type).text.toString()
		}
		val contents = findViewById<EditText>(R.id.edit_content).text.toString()
		val email = findViewById<EditText>(R.id.text_email).text.toString()
		val fieldId = 900009556426L
		// Index 0 picks the first value; any other index picks the second.
		val fieldValue = if(feedbackTypeView.selectedIndex == 0) {"pt47_70"} else {"pt47_216"}
		val feedbackBean = FeedbackBean()
		feedbackBean.title = feedbackTitle
		feedbackBean.contents = contents
		feedbackBean.email = email
		feedbackBean.product_id = productId
		feedbackBean.product_version = "1.0"
		val fieldKp = FeedbackBean.FeedbackField()
		// Its id and value are set after it is added; the list holds the same object, so they
		// still reach the serialized body.
		feedbackBean.custom_fields.add(fieldKp)
		fieldKp.id = fieldId
		fieldKp.value = fieldValue
		val from = feedbackBean.via.source.from
		from.product_id = productId
		from.product_version = "1.0"
		if (attachment != null) {
			// With no attachment the field keeps FeedbackBean's own default.
			feedbackBean.attachment = listOf(attachment)
		}
		KLog.info(Gson().toJson(feedbackBean))
		val postBody = HttpParamUtils.getInstance().getPostBody(Gson().toJson(feedbackBean))
		HostChecker.getAccountService(application).postFeedback(HashMap(0), postBody)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				{ responseBean: ResponseBean<UserBean> ->
					KLog.info(responseBean.toString())
					progressDialogHelper.dismiss()
					ToastUtil.showResToast(mContext,R.string.submit_success, Toast.LENGTH_LONG)
					// Closes the screen only on success; the error branch just dismisses the
					// dialog, leaving the input in place so the user can resend.
					finish()
				}
			) { throwable: Throwable ->
				progressDialogHelper.dismiss()
				ApiErrorHandler.handleError(throwable)
				KLog.error(throwable.localizedMessage)
			}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Overwrites the cloud token held by AuthHeaderProvider when this screen is destroyed.
		AuthHeaderProvider.setCloudToken("")
	}
}
