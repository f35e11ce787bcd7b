/*
 * Runs the SOS screen for the current circle: it shows the other members, counts down ten seconds
 * after the centre is tapped, then sends an encrypted location to the server. onCreate reads the
 * circle from the shared CircleViewModel, sets the signed-in user apart and fills the avatar row.
 * The sending flag ties the states together: it is set when the countdown starts, routes back
 * navigation through a cancel dialog, and is cleared on success. The countdown runnable calls
 * startSosRequest, which sends the request and opens either the success view or SosFailActivity.
 */
package com.cydalin.geo.ui.sos

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.json.AesUtils
import app.json.CipherManager
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.ui.dialog.ToastUtil
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.address.AddressHelp
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.databinding.ActivitySosMainBinding
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import image.AvatarLoader

class SosMainActivity : BaseBackActivity() {
    private var countdown = 10
    private lateinit var binding: ActivitySosMainBinding
    private lateinit var addressHelp: AddressHelp
    private lateinit var circleViewModel: CircleViewModel
    /**
     * Circle members other than the signed-in user, sorted by join time; its size is the count
     * shown in both tip texts.
     */
    private val members: MutableList<CircleBean.Member> = ArrayList()
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Reused across requests; sosRequest overwrites its coordinates and address before serialising
     * it.
     */
    private val locationInfo: Place = Place()

    /**
     * True from the start of the countdown until success; while true, back and the back icon ask
     * for confirmation instead of closing.
     */
    private var sending = false
    val handler = Handler(Looper.getMainLooper())
    /**
     * Each run lowers countdown by one and re-posts itself a second later; starting at 10 with the
     * first post delayed a second, the screen shows 9, 8 … 0 and sends about ten seconds after the
     * tap.
     */
    private val countDownRunnable = object : Runnable {
        override fun run() {
            countdown--
            binding.textNumber.text = countdown.toString()

            if (countdown == 0) {
                // Countdown finished, send the SOS
                startSosRequest()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun createRootView(): View? {
        // onCreate reads binding right after super.onCreate, so it must be assigned by then.
        binding = ActivitySosMainBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun getTopBgResId(): Int {
        return R.drawable.sos_top_bg
    }

    /**
     * Matches the back icon's listener so system back also goes through the cancel dialog while
     * sending.
     */
    override fun onBackPressed() {
        if (sending) {
            showCancelDialog(getActivity())
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addressHelp = AddressHelp.getInstance(this)

        // The application is the ViewModelStoreOwner, so this is the same CircleViewModel instance
        // other screens with that owner hold, and curCircleLive already carries the selected
        // circle.
        circleViewModel =
            ViewModelProvider(
                MainApplication.getInstance(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(
                    application
                )
            ).get(
                CircleViewModel::class.java
            )

		// Finish button click listener
        binding.buttonOk.setOnClickListener {
            finish()
        }

		// Cancel/Back click listener
		val backLayout = findViewById<ImageView>(R.id.image_back)
        backLayout.setOnClickListener {
            if (sending) {
                showCancelDialog(it.context)
            } else {
                finish()
            }
        }

		// Cancel SOS button click listener
        binding.buttonCancel.setOnClickListener {
            showCancelDialog(it.context)
        }

		val circleBean = circleViewModel.curCircleLive.value
        var circleName = ""

        var myself: CircleBean.Member? = null

        if (circleBean != null) {
            circleName = circleBean.name
            circleBean.member?.forEach {
                // The signed-in user is only used for the fallback avatar and is never counted as
                // a recipient.
                if (AccountManager.getInstanceHolder().isUid(it.uid)) {
                    myself = it
                } else {
                    members.add(it)
                }
            }
        }

        if (members.size > 1) {
            // Ascending join_time puts the earliest members into the three avatar slots.
            members.sortWith { o1, o2 -> compareValues(o1.join_time, o2.join_time) }
        }

        val avatars = listOf(binding.imageAvatar0, binding.imageAvatar1, binding.imageAvatar2)
        val avatarLayouts = listOf(binding.layoutAvatar0, binding.layoutAvatar1, binding.layoutAvatar2)
        avatarLayouts.forEach { it.visibility = View.GONE }

        // Members beyond the three slots are summarised, e.g. five members show three avatars and
        // "+2".
        if (members.size > 3) {
            binding.textAvatar3.text = "+${members.size - 3}"
            binding.layoutAvatar3.visibility = View.VISIBLE
        } else {
            binding.layoutAvatar3.visibility = View.GONE
        }

        // The count replaces "6" before the circle name replaces "xxx", so a 6 inside the circle
        // name is left as it is.
        binding.textTip.text = getString(R.string.sos_will_send_number)
            .replace("6", members.size.toString())
            .replace("xxx", circleName)

        if (members.isNotEmpty()) {
            avatars.forEachIndexed { index, imageView ->
                if (index < members.size) {
                    avatarLayouts[index].visibility = View.VISIBLE
                    AvatarLoader.load(getActivity(), members[index].avatar, members[index].username, imageView)
                } else {
                    avatarLayouts[index].visibility = View.GONE
                }
            }
        } else {
            // With no other members, slot 0 shows the user's own avatar, when found, instead of an
            // empty row.
            binding.layoutAvatar0.visibility = View.VISIBLE

            if (myself != null) {
                 AvatarLoader.load(getActivity(), myself!!.avatar, myself!!.username, binding.imageAvatar0)
            }
        }

        binding.layoutCenter.setOnClickListener {
            if (members.isNotEmpty()) {
                // Ignoring taps while sending keeps a second countDownRunnable from being posted.
                if (!sending) {
                    sending = true
                    showCountdownState()
                }
            } else {
                ToastUtil.showResToast(getActivity(), R.string.sos_only_one, Toast.LENGTH_SHORT)
            }
        }
    }

    private fun showCountdownState() {
        binding.buttonCancel.visibility = View.VISIBLE
        binding.textSend.visibility = View.GONE
        binding.textNumber.visibility = View.VISIBLE
        binding.textNumber.text = countdown.toString()
        binding.textTitle.setText(R.string.sos_tip_start)
        binding.textTip.visibility = View.GONE
        binding.layoutMember.visibility = View.GONE

        // The first tick runs one second after the countdown appears, so the displayed 10 lasts a
        // full second.
        handler.postDelayed(countDownRunnable, 1000)
    }

    private fun showSuccessState() {
        // Clearing sending lets back and the back icon close the screen without the cancel dialog.
        sending = false

        binding.textNumber.visibility = View.GONE

        binding.layoutCenter.setBackgroundResource(R.drawable.sos_done)
        binding.buttonCancel.visibility = View.GONE
        binding.buttonOk.visibility = View.VISIBLE

        binding.textTitle.setText(R.string.sos_tip_success)

        // This template's "xx" token takes the member count.
        binding.textTip.text = getString(R.string.sos_send_number)
            .replace("xx", members.size.toString())
        binding.textTip.visibility = View.VISIBLE

        binding.layoutMember.visibility = View.VISIBLE

        binding.imageRemind.visibility = View.VISIBLE

        ToastUtil.showResToast(
            binding.root.context,
            R.string.sos_tip_success,
            Toast.LENGTH_LONG
        )
    }


    private fun showCancelDialog(context: Context) {
        DialogFactory.getInstance().showDialog(
            context,
            "",
            getString(R.string.sos_cancel_title),
            R.string.ok,
            R.string.cancel,
            object : DialogFactory.DialogListener {
                // Declining leaves any pending countdown tick in place, so the countdown
                // continues.
                override fun onCancel() {
                }

                override fun onConfirm(viewDialog: CustomDialog, text: String) {
                    viewDialog.dismiss()
                    // Drops every pending message on handler, including the next countdown tick,
                    // so the countdown cannot reach startSosRequest.
                    handler.removeCallbacksAndMessages(null)

                    ToastUtil.showResToast(
                        context,
                        R.string.sos_cancel_tip,
                        Toast.LENGTH_LONG
                    )

                    finish()
                }
            }
        )
    }

    private fun startFailPage() {
        startActivity(Intent(binding.root.context, SosFailActivity::class.java))
        finish()
    }

    private fun startSosRequest() {
        // The progress dialog is dismissed in the callback, which sosRequest posts to the main
        // thread, so touching views there is allowed.
        progressDialogHelper.show()
        sosRequest {
            progressDialogHelper.dismiss()

            if (it) {
                showSuccessState()
            } else {
                startFailPage()
            }
        }

    }

    /**
     * Requires curCircleLive to hold a circle; the work runs on Dispatchers.IO, and callback
     * receives true only when the server answers with code 0.
     */
    fun sosRequest(callback: (Boolean) -> Unit) {
        scope.launch(Dispatchers.IO) {
			val cid = circleViewModel.curCircleLive.value!!.id
			val key = CipherManager.getInstance().getCircleKey(cid)

            // An empty key means nothing can be encrypted for this circle, so the request is
            // reported as failed without contacting the server.
            if (key.isNotEmpty()) {
				val latLng = LocationUploader.getInstance().lastLatLng
				locationInfo.latitude = latLng.latitude
				locationInfo.longitude = latLng.longitude
				// This Location only carries the coordinates into getAddressWithOffset.
				val location = Location("")
				location.latitude = locationInfo.latitude
				location.longitude = locationInfo.longitude
				locationInfo.address = addressHelp.getAddressWithOffset(location)
				
				// The whole Place, coordinates and address, is serialised to JSON and
				// AES-encrypted with the circle key, so the body holds only ciphertext under
				// "location".
				val secret = AesUtils.encryptAes(Gson().toJson(locationInfo), key)
				
				val map: HashMap<String, String> = LinkedHashMap<String, String>()
				map["location"] = secret
				
				val address: String? = map["address"]
				KLog.debug("address=$address")

				val body =
					HttpParamUtils.getInstance().getPostBody(Gson().toJson(map))
				
				// The circle id goes in the request path; observeOn hands both result branches to
				// the main thread before callback runs.
				ApiService.Builder.getApiServer()
					.postSos(cid.toString(), body)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe({
						// success
						callback(it.code == 0)
					}, {
						// error
						KLog.info(ApiErrorHandler.handleErrorWithBody(it, false).toString())
						// Any network or parsing error is logged and reported as false, which
						// opens SosFailActivity.
						KLog.error(it.localizedMessage)
						
						it.printStackTrace()
						callback(false)
					})
            } else {
                withContext(Dispatchers.Main) { callback(false) }
            }
        }
    }
}
