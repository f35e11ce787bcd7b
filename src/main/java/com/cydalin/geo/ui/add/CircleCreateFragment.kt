/*
 * Lets the user name a new circle, pick one of two circle types and submit it to the server. The
 * chosen type lives in circleType, which the two option buttons set and which is read only when
 * the create button runs doCreate. doCreate posts the name and type as JSON on an IO thread and
 * handles the reply on the main thread. On success it adds a message key for the circle, opens the
 * invite code screen, updates the shared CircleViewModel and finishes the host activity. Error
 * code 40102 sends non-members to a discount prompt that can open billing, and the pending request
 * is disposed in onDestroyView.
 */
package com.cydalin.geo.ui.add

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.BaseFullFragment
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleViewModel
import app.log.KLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class CircleCreateFragment : BaseFullFragment() {
    companion object {
        fun newInstance() : CircleCreateFragment {
            val fragment = CircleCreateFragment()
            return fragment
        }
    }

    /**
     * These type codes are sent as the "type" field of the create request.
     */
    private val TYPE_PERMANENT = 1
    private val TYPE_DAY = 3
    /**
     * Starts as permanent, so a submit without touching either option sends 1.
     */
    private var circleType = TYPE_PERMANENT
    /**
     * Holds the pending create request so onDestroyView can cancel it before its callbacks reach a
     * destroyed view.
     */
    private var createDisposable: Disposable? = null
    override fun getLayoutId(): Int {
        return R.layout.circle_create_fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two option listeners mirror each other: each sets circleType, gives its own
        // container the normal stroke and the other the disabled stroke, and swaps which check
        // mark is visible.
        view.findViewById<LinearLayout>(R.id.button_permanent).setOnClickListener {
            circleType = TYPE_PERMANENT
            requireView().findViewById<LinearLayout>(R.id.button_permanent).setBackgroundResource(R.drawable.shape_create_stroke_nor)
            requireView().findViewById<LinearLayout>(R.id.button_day).setBackgroundResource(R.drawable.shape_create_stroke_disable)
            requireView().findViewById<ImageView>(R.id.image_check_day).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.image_check_permanent).visibility = View.VISIBLE
        }
        view.findViewById<LinearLayout>(R.id.button_day).setOnClickListener {
            circleType = TYPE_DAY
            requireView().findViewById<LinearLayout>(R.id.button_day).setBackgroundResource(R.drawable.shape_create_stroke_nor)
            requireView().findViewById<LinearLayout>(R.id.button_permanent).setBackgroundResource(R.drawable.shape_create_stroke_disable)
            requireView().findViewById<ImageView>(R.id.image_check_day).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.image_check_permanent).visibility = View.GONE
        }

        // Below API 23 the edit text gets a separate background drawable.
        if (Build.VERSION.SDK_INT < 23) {
            requireView().findViewById<EditText>(R.id.edit_text).setBackgroundResource(R.drawable.bg_edttext_selector_low)
        }

        requireView().findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Create is enabled only while the text has a non-whitespace character, so "  " keeps
            // it disabled. getView() can be null here, so the lookup is null-safe.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val button = getView()?.findViewById<Button>(R.id.button_create)
                button?.isEnabled = !p0.isNullOrBlank()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        requireView().findViewById<EditText>(R.id.edit_text).requestFocus()

        // The application instance is the ViewModelStoreOwner, so this CircleViewModel outlives
        // the fragment and its activity and is shared with anything that asks the same owner.
        val circleViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(CircleViewModel::class.java)
        requireView().findViewById<Button>(R.id.button_create).setOnClickListener {
            doCreate(view, circleViewModel, it)
        }
    }

    override fun onDestroyView() {
        createDisposable?.dispose()
        createDisposable = null
        super.onDestroyView()
    }

    private fun doCreate(view: View, circleViewModel: CircleViewModel, it: View) {
        // Clickability is turned off before the request and restored in both callbacks, which
        // blocks a second submit while one is in flight.
        getView()?.findViewById<Button>(R.id.button_create)?.isClickable = false
        // The text is sent untrimmed; the watcher only keeps it from being blank.
        val text = requireView().findViewById<EditText>(R.id.edit_text).text.toString()

        val jsonObject = JSONObject()
        jsonObject.put("name", text)
        jsonObject.put("type", circleType)

        if (circleType == TYPE_PERMANENT) {
            AnalyticsTracker.getInstance().trackEventParams("CreateCircleClick", "circle_type", "perm")
        } else {
            AnalyticsTracker.getInstance().trackEventParams("CreateCircleClick", "circle_type", "temp")
        }

        mProgressDialogHelper.show()
        // HttpParamUtils wraps the JSON string into the request body, and the call passes an empty
        // header map.
        val newPostBody =
            HttpParamUtils.getInstance().getPostBody(jsonObject.toString())
        KLog.info("json = $jsonObject")
        val observer = ApiService.Builder.getApiServer()
            .postCreateCircle(hashMapOf<String, String?>(), newPostBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // A non-zero code only dismisses the progress dialog and re-enables the button, which
        // leaves the user on this screen with no message.
        createDisposable = observer.subscribe({
            KLog.debug(it.toString())
            mProgressDialogHelper.dismiss()
            getView()?.findViewById<Button>(R.id.button_create)?.isClickable = true
            if (it.code == 0) {
                AnalyticsTracker.getInstance().trackEventParams("CreateCircleDone")
                // Makes sure a message key exists for the new circle id before the invite screen
                // opens.
                CircleKeyHandle.createMsgKeyIfMissing(it.data.id)
                val intent =
                    Intent(view.getContext(), CircleInviteCodeActivity::class.java)
                intent.putExtra("CIRCLE_ID", it.data.id)
                intent.putExtra("KEY_CREATE", true)
                startActivity(intent)
                // The new circle is applied and all circles are refreshed for its id just before
                // the activity finishes, which works because the view model is scoped to the
                // application.
                circleViewModel.applyCircle(it.data)
                circleViewModel.requestAllCircle2(it.data.id, null)
                activity?.finish()
            }
        }, {
            mProgressDialogHelper.dismiss()
            getView()?.findViewById<Button>(R.id.button_create)?.isClickable = true
            // ApiErrorHandler turns the throwable into an info object whose code drives the branch
            // below; any other code is only logged.
            val info = ApiErrorHandler.handleError(it)
            // Error 40102 leads to the membership offer
            if (info.code == 40102) {
                promptVip()
            }
            KLog.info(info.toString())
            KLog.error(it.localizedMessage)
        })
    }

    /**
     * Returns early for members. If the fragment is detached, activity is null and nothing is
     * shown. Otherwise the discount dialog's callback opens billing.
     */
    private fun promptVip() {
        if (AccountManager.getInstanceHolder().isMember()) {
            return
        }
        activity?.let {
            DiscountHelp.showDiscount(it) {
                openBillingActivity(it, this)
            }
        }
    }

    /**
     * Starts billing from the fragment and tags the entry point as "createcircle" through
     * KEY_FROM.
     */
    private fun openBillingActivity(it: FragmentActivity, fragment: Fragment) {
        val intent = Intent(it, BillingActivity::class.java)
        intent.putExtra("KEY_FROM", "createcircle")
        fragment.startActivity(intent)
    }
}
