/*
 * Shows and edits the settings of the current circle. The observer on curCircleLive redraws the
 * screen on each emission and rebinds the admin-only click handlers, so each handler closes over
 * the latest circle. Rename and type change go through postSetCircle, and only its success
 * callback patches the cached CircleBean through the view model. Leave and disband call the API
 * and then removeCircle; when circleListLive becomes null or empty, the host activity finishes.
 * Both view models come from a provider owned by the application object, so they are not tied to
 * this fragment's lifecycle.
 */
package com.cydalin.geo.ui.set

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.util.DateUtils2
import app.util.DensityUtils
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleDropdownPanel
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.login.LoginViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class CircleSettingFragment : BaseFragment() {

	private lateinit var circleViewModel: CircleViewModel
	private lateinit var userViewModel: LoginViewModel
	private var circleMap: CircleDropdownPanel? = null
	/**
	 * Recomputed on each current-circle emission. The leave dialog reads it at confirm time, so it
	 * reflects the latest circle rather than the one the dialog was opened for.
	 */
	private var isAdmin: Boolean = false

	override fun getLayoutId(): Int {
		return R.layout.circle_setting_fragment
	}

	override fun getTitleResId(): Int {
		return 0
	}

	/**
	 * Delegates to the panel's handleBack. Before onViewCreated the panel is null, and the method
	 * returns false.
	 */
	fun isMapReady(): Boolean {
		return circleMap?.handleBack() == true
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The application instance is the ViewModelStoreOwner, so these view models outlive this
		// fragment's own lifecycle.
		circleViewModel = ViewModelProvider(
			MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(
				requireActivity().application
			)
		)[CircleViewModel::class.java]
		userViewModel = ViewModelProvider(
			MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(
				requireActivity().application
			)
		)[LoginViewModel::class.java]
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		adapterStatusBarHeight(view.findViewById(R.id.status_view_other))
		adapterNavigationBarHeight(view.findViewById(R.id.navigation_view_other))

		circleMap = CircleDropdownPanel(view, circleViewModel, false)

		// Caps the name at screen width minus 80dp. For example, a 1080px-wide screen at density 3
		// gives 1080 - 240 = 840px.
		requireView().findViewById<TextView>(R.id.text_circle_name).maxWidth =
			view.resources.displayMetrics.widthPixels - DensityUtils.dp2px(view.context, 80F)

		// Runs on every change of the current circle. It sets visibility, text and listeners anew
		// each time, so nothing from a previous circle's state is kept.
		circleViewModel.curCircleLive.observe(viewLifecycleOwner) {
			circleMap?.showCircleInfo(it)
			isAdmin = AccountManager.getInstance().isOwnCircle(it)

			requireView().findViewById<TextView>(R.id.text_circle_name).text = it.name
			requireView().findViewById<ImageView>(R.id.image_name_edit).visibility = if (isAdmin) View.VISIBLE else View.GONE
			requireView().findViewById<LinearLayout>(R.id.layout_disband_circle).visibility = if (isAdmin) View.VISIBLE else View.GONE
			requireView().findViewById<LinearLayout>(R.id.layout_circle_name).isClickable = isAdmin

			// Type 1 is shown as permanent and its switch icon is hidden. Any other type shows the
			// expiry, and only admins get the switch icon.
			if (it.type == 1) {
				requireView().findViewById<TextView>(R.id.text_circle_type).text = getString(R.string.circle_type_permanent)
				requireView().findViewById<TextView>(R.id.text_circle_type_expire).text = getString(R.string.circle_type_permanent_detail)
				requireView().findViewById<ImageView>(R.id.image_circle_switch).visibility = View.GONE
			} else {
				if (isAdmin) {
					requireView().findViewById<ImageView>(R.id.image_circle_switch).visibility = View.VISIBLE
				} else {
					requireView().findViewById<ImageView>(R.id.image_circle_switch).visibility = View.GONE
				}

				requireView().findViewById<TextView>(R.id.text_circle_type).text = getString(R.string.circle_type_day)
				requireView().findViewById<TextView>(R.id.text_circle_type_expire).visibility = View.VISIBLE
				// expire is divided by 1000 and truncated to Int before formatting, so 90500
				// becomes 90.
				val time = DateUtils2.formatDuration(view.context, (it.expire / 1000).toInt())
				val showTime = getString(R.string.circle_type_expire, time)
				requireView().findViewById<TextView>(R.id.text_circle_type_expire).text = showTime
			}

			if (isAdmin) {
				// Opens an edit dialog prefilled with the current name. Confirming sends only the
				// name field to the server.
				requireView().findViewById<LinearLayout>(R.id.layout_circle_name).setOnClickListener { _ ->
					DialogFactory.getInstance().showEditDialog(
						view.context, getString(R.string.circle_edit_name), it.name,
						R.string.ok, R.string.cancel, true, object : DialogFactory.DialogListener {
							override fun onConfirm(viewDialog: CustomDialog, text: String) {
								viewDialog.dismiss()
								KLog.info("rename =$text")
								val json = JSONObject()
								json.put("name", text)
								// Runs only after the server accepts the rename. It mutates the
								// current CircleBean in place and reapplies it, then renames the
								// list entry with the same id and republishes the list.
								postSetCircle(json) {
									val cir = circleViewModel.curCircleLive.value
									cir?.name = text
									cir?.let { it1 -> circleViewModel.applyCircle(it1) }
									circleViewModel.circleListLive.value?.let { list ->
										for (c in list) {
											if (cir != null && c.id == cir.id) {
												c.name = text
												circleViewModel.publishCircleList(list)
											}
										}
									}
								}
							}

							override fun onCancel() {

							}
						})
				}
				// Membership is checked here and again on confirm, so a user who stops being a
				// member while the dialog is open is sent to the discount flow instead of the
				// request.
				requireView().findViewById<ImageView>(R.id.image_circle_switch).setOnClickListener {
					if (AccountManager.getInstance().isMember()) {
						AnalyticsTracker.getInstance().trackEventParams("CircleChangeClick")
						DialogFactory.getInstance().showDialog(
							view.context,
							getString(R.string.circle_type_change_title),
							getString(R.string.circle_type_change_detail),
							R.string.ok,
							R.string.cancel,
							object : DialogFactory.DialogListener {
								override fun onConfirm(viewDialog: CustomDialog, text: String) {
									viewDialog.dismiss()
									if (AccountManager.getInstance().isMember()) {
										val json = JSONObject()
										json.put("type", 1)
										// Sends type 1. On success the local bean's type is set to
										// 1 and reapplied, matching the permanent case the
										// observer renders.
										postSetCircle(json) {
											AnalyticsTracker.getInstance()
												.trackEventParams("CircleChangeSuccess")
											val cir = circleViewModel.curCircleLive.value
											cir?.type = 1
											cir?.let { it1 -> circleViewModel.applyCircle(it1) }
										}
									} else {
										DiscountHelp.showDiscount(view.context) {
											startBillingForChangeType(view)
										}
									}
								}

								override fun onCancel() {

								}
							})
					} else {
						// Non-members go through the discount prompt to billing, tagged with the
						// "changetype" source.
						DiscountHelp.showDiscount(it.context) {
							startBillingForChangeType(it)
						}
					}
				}
			} else {
				// Clears the handlers so a previous admin circle's listeners do not stay active
				// for a non-admin circle.
				requireView().findViewById<LinearLayout>(R.id.layout_circle_name).setOnClickListener(null)
				requireView().findViewById<ImageView>(R.id.image_circle_switch).setOnClickListener(null)
			}

			// The leave and disband listeners are bound for every circle, admin or not. The
			// disband row is only visible to admins.
			setLeaveListener(view, it)
			setDisbandListener(view, it)
		}

		requireView().findViewById<LinearLayout>(R.id.layout_circle_member).setOnClickListener {
			openMemberActivity(view)
		}
		requireView().findViewById<LinearLayout>(R.id.layout_location_sharing).setOnClickListener {
			openLocationActivity(view)
		}

		view.findViewById<ImageView>(R.id.image_buy).setOnClickListener {
			onBuyClick(view)
		}

		// The emitted user info is only used as a trigger. Membership itself is read from
		// AccountManager.
		userViewModel.getUserInfoLiveData().observe(viewLifecycleOwner) {
			if (AccountManager.getInstance().isMember()) {
				view.findViewById<ImageView>(R.id.image_buy).visibility = View.GONE
			} else {
				view.findViewById<ImageView>(R.id.image_buy).visibility = View.VISIBLE
			}
		}

		// With no circles left, the panel is hidden and the activity finishes. refresh still runs
		// afterwards on the same emission.
		circleViewModel.circleListLive.observe(viewLifecycleOwner) {
			if (it == null || it.isEmpty()) {
				circleMap?.hideCircleInfo()
				requireActivity().finish()
			}
			circleMap?.refresh()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	private fun setDisbandListener(view: View, circle: CircleBean) {
		requireView().findViewById<LinearLayout>(R.id.layout_disband_circle).setOnClickListener {
			showDisbandDialog(view, circle)
		}
	}

	/**
	 * The dialog text uses the passed circle's name, but the request uses curCircleId read at
	 * confirm time.
	 */
	private fun showDisbandDialog(view: View, circle: CircleBean) {
		DialogFactory.getInstance().showSimpleDialog(
			view.context, getString(R.string.disband_circle), getString(R.string.circle_disband_dialog_detail, circle.name),
			R.string.circle_disband_dialog_ok, R.string.cancel, object : DialogFactory.DialogListener {
				override fun onConfirm(viewDialog: CustomDialog, text: String) {
					val curCircleId = circleViewModel.curCircleId
					// The request is built on the io scheduler and handled on the main thread. The
					// dialog is dismissed only on success, so on failure it stays open and the
					// error is only logged.
					ApiService.Builder.getApiServer().requestDeleteCircle(curCircleId.toString(), HashMap(0))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe({
							viewDialog.dismiss()
							KLog.info(it.toString())
							circleViewModel.removeCircle(curCircleId)
						}, {
							val errorBean = ApiErrorHandler.handleError(it)
							KLog.info(errorBean.toString())
							KLog.error(it.localizedMessage)
						})
				}

				override fun onCancel() {

				}
			})
	}

	private fun setLeaveListener(view: View, circle: CircleBean) {
		requireView().findViewById<LinearLayout>(R.id.layout_leave_circle).setOnClickListener {
			showLeaveDialog(view, circle)
		}
	}

	private fun showLeaveDialog(view: View, circle: CircleBean) {
		DialogFactory.getInstance().showSimpleDialog(
			view.context, getString(R.string.leave_circle), getString(R.string.circle_leave_dialog_detail, circle.name),
			R.string.circle_leave_dialog_ok, R.string.cancel, object : DialogFactory.DialogListener {
				override fun onConfirm(viewDialog: CustomDialog, text: String) {
					viewDialog.dismiss()
					// A member count of exactly 1 means the leaving user is the only member.
					val lastMember = circle.member_count == 1
					// An admin who is not the last member picks a new admin first
					if (isAdmin && !lastMember) {
						val intent = Intent(view.context, CircleSettingAdminActivity::class.java)
						startActivity(intent)
					} else {
						// Reached by non-admins, or by an admin who is the last member. The user
						// removes their own uid from the circle. If userInfo is null, no request
						// is sent.
						val curCircleId = circleViewModel.curCircleId
						AccountManager.getInstance().userInfo?.apply {
							val json = JSONObject()
							json.put("uid", this.uid)
							KLog.info(json.toString())
							val body = HttpParamUtils.getInstance().getPostBody(json.toString())
							ApiService.Builder.getApiServer().requestDeleteCircleMember(curCircleId.toString(), body)
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe({
									KLog.info(it.toString())
									circleViewModel.removeCircle(curCircleId)
								}, {
									val errorBean = ApiErrorHandler.handleError(it)
									KLog.info(errorBean.toString())
									KLog.error(it.localizedMessage)
									// Only error code 30104 gets handling beyond logging. It opens
									// the admin-selection screen and asks the view model to reload
									// the current circle with a null argument.
									if (errorBean.code == 30104) {
										val intent = Intent(view.context, CircleSettingAdminActivity::class.java)
										startActivity(intent)
										circleViewModel.requestCurCircle(null)
									}
								})
						}
					}
				}

				override fun onCancel() {

				}
			})
	}

	private fun openMemberActivity(view: View) {
		val intent = Intent(view.context, CircleSettingMemberActivity::class.java)
		startActivity(intent)
	}

	private fun openLocationActivity(view: View) {
		val intent = Intent(view.context, CircleSettingLocationActivity::class.java)
		startActivity(intent)
	}

	private fun onBuyClick(view: View) {
		// The discount prompt runs first, and billing starts from its callback.
		DiscountHelp.showDiscount(view.context) {
			startBilling(view)
		}
	}

	/**
	 * Differs from startBillingForChangeType only in the KEY_FROM extra, which is "circlesetting"
	 * here and "changetype" there.
	 */
	private fun startBilling(view: View) {
		val intent = Intent(view.context, BillingActivity::class.java)
		intent.putExtra("KEY_FROM", "circlesetting")
		view.context.startActivity(intent)
	}

	private fun startBillingForChangeType(view: View) {
		val intent = Intent(view.context, BillingActivity::class.java)
		intent.putExtra("KEY_FROM", "changetype")
		view.context.startActivity(intent)
	}

	/**
	 * Serializes the JSON through HttpParamUtils and posts it for curCircleId as read at call
	 * time. The work runs on io and results arrive on the main thread. The callback runs only on
	 * success; on failure the error is logged and the user gets no feedback.
	 */
	private fun postSetCircle(json: JSONObject, callback: () -> Unit) {
		val body = HttpParamUtils.getInstance().getPostBody(json.toString())
		KLog.info("json = $json")
		ApiService.Builder.getApiServer().postSetCircle(circleViewModel.curCircleId.toString(), HashMap(0), body)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				KLog.info(it.toString())
				callback.invoke()
			}, {
				val errorBean = ApiErrorHandler.handleError(it)
				KLog.info(errorBean.toString())
				KLog.error(it.localizedMessage)
			})
	}

	companion object {
		fun create(): CircleSettingFragment {
			return CircleSettingFragment()
		}
	}
}
