/*
 * Shows a bottom dialog where the user picks a location-sharing period, then asks the server for a
 * share link and passes it to the system share chooser. showShareDialog inflates the layout, fills
 * SharePeriodAdapter with the four labels, picks one of two list views by screen height, and wires
 * the spinner, close and share buttons. The companion keeps currentDialog and spinnerExpanded
 * across instances, so a second dialog is refused while one is showing and each new dialog starts
 * collapsed.
 */
package com.cydalin.geo.ui.account

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import app.util.DensityUtils

import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.ShareLocationBean

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.reflect.Method

import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory

import app.log.KLog

class NewLocationShareDialog {
    companion object {
        /**
         * Shared by all instances; showShareDialog resets it for each new dialog and the two
         * spinner handlers flip or clear it.
         */
        private var spinnerExpanded = false

        /**
         * Non-null while a dialog from showShareDialog is alive; the dismiss listener clears it
         * only if it still points at that same dialog.
         */
        var currentDialog: Dialog? = null

        /**
         * Order matters: the list position indexes this array and also selects the minutes in the
         * share handler (0=15, 1=30, 2=60, otherwise 360).
         */
        private val periodLabels = arrayListOf(
            R.string.label_15_mins,
            R.string.label_30_mins,
            R.string.label_1_hour,
            R.string.label_6_hours
        )
    }

    class SharePeriodAdapter(private val periods: List<String>, private val context: Context) : BaseAdapter() {
        private var selectedIndex = -1

        fun setSelectedIndex(index: Int) {
            selectedIndex = index
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return periods.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(R.layout.list_share_item, parent, false)
            }
            val textView = view!!.findViewById<TextView>(R.id.text_item)
            val imageView = view.findViewById<ImageView>(R.id.image_item)

            // Both branches set visibility because a recycled convertView keeps whatever state its
            // previous row left.
            if (position == selectedIndex) {
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }

            textView.text = periods[position]
            return view
        }
    }

    /**
     * Starts at 0, so sharing without touching the list sends 15 minutes while the adapter still
     * shows no checked row.
     */
    private var selectedPeriod = 0

    private fun requestShareUrl(activity: Activity, dialog: CustomDialog, period: Int) {
        val paramsMap = mutableMapOf<String, Any>()
        // period is in minutes; for example 30 yields the JSON {"share_period":30} before
        // HttpParamUtils wraps it into a body.
        paramsMap["share_period"] = period
        KLog.verbose("map=" + Gson().toJson(paramsMap))
        val requestBody = HttpParamUtils.getInstance().getPostBody(Gson().toJson(paramsMap))

        // The request runs on the IO scheduler and both callbacks run on the main thread, so they
        // can dismiss the dialog and start activities.
        ApiService.Builder.getApiServer().postLocationShare(requestBody)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: ResponseBean<ShareLocationBean> ->
                if (response.code == 0) {
                    // Only code 0 dismisses the dialog and opens the chooser; any other code
                    // leaves the dialog open with nothing shown.
                    val shareTip = activity.getString(R.string.tip_share_location)
                    val shareUrl = response.data.web_url
                    val url = shareTip + shareUrl
                    KLog.debug("share url = $url")
                    dialog.dismiss()

                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setType("text/plain")
                    intent.putExtra(Intent.EXTRA_TEXT, url)
                    activity.startActivity(Intent.createChooser(intent, ""))
                }
            }) { t: Throwable ->
                val error = ApiErrorHandler.handleErrorWithBody(t, false)
                // Failures are only logged; the dialog stays open.
                KLog.info(error.toString())
                KLog.error(t.localizedMessage)
                t.printStackTrace()
            }
    }

    fun showShareDialog(mContext: Activity) {
        if (currentDialog != null && currentDialog!!.isShowing) {
            // 防止重复弹窗
            return
        }

        val shareItems = arrayListOf<String>()
        for (res in periodLabels) {
            val text = mContext.getString(res)
            shareItems.add(text)
        }

        try {
            val inflater: LayoutInflater = LayoutInflater.from(mContext)
            val shareView = inflater.inflate(R.layout.dialog_share_location_new, null)
            // The dialog registers itself in currentDialog and resets the shared spinner flag as
            // soon as it is created.
            val dialog: CustomDialog = DialogFactory.getInstance().createBottomDialog(shareView, mContext).apply {
                currentDialog = this
                spinnerExpanded = false
                setOnDismissListener { if (currentDialog === it) currentDialog = null }
            }

            val dialogWindow: Window? = dialog.window
            dialogWindow?.let {
                it.decorView.setPadding(0, 0, 0, 0)
                val lp = it.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                it.attributes = lp
            }

            if (dialog.window != null) {
                try {
                    // Reflectively reads the EXTRA_FLAG_NAVIGATION_BAR_TRANSLUCENT value from a
                    // vendor-specific LayoutParams class and passes it as both value and mask to
                    // setExtraFlags; where the class or method is absent the exception is printed
                    // and the dialog shows as usual.
                    val cls = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                    var field = cls.getField("EXTRA_FLAG_NAVIGATION_BAR_TRANSLUCENT")
                    var extraFlagField = field.getInt(cls);

                    var method: Method? = dialogWindow?.javaClass?.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
                    method?.invoke(dialogWindow, extraFlagField, extraFlagField)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val shareTime = shareView.findViewById<TextView>(R.id.text_share_time)
            var closeDialog = shareView.findViewById<ImageView>(R.id.btn_close)
            val btnShare = shareView.findViewById<TextView>(R.id.btnShare)
            val spinnerHolder = shareView.findViewById<View>(R.id.holder_spinner)
            val spinnerListUp = shareView.findViewById<ListView>(R.id.list_share_time_up)
            val spinnerListDown = shareView.findViewById<ListView>(R.id.list_share_time_down)
            val spinnerLayout = shareView.findViewById<LinearLayout>(R.id.layout_spinner)
            val spinnerLayout2 = shareView.findViewById<View>(R.id.layout_bg)
            val spinnerIcon = dialog.findViewById<ImageView>(R.id.spinner_icon)

            val spinnerAdapter = SharePeriodAdapter(shareItems, mContext)
            spinnerListUp.adapter = spinnerAdapter
            spinnerListDown.adapter = spinnerAdapter
            val listView: ListView
            // 屏幕高度不超过600dp时，使用上方的列表
            if (DensityUtils.dpToPx(mContext, 100f * 6f) >= getScreenHeight(mContext)) {
                spinnerHolder.visibility = View.GONE
                listView = spinnerListUp
            } else {
                spinnerHolder.visibility = View.VISIBLE
                listView = spinnerListDown
            }
            // Only the chosen list gets this listener; the tapped position sets selectedPeriod,
            // the check mark and the label in shareTime.
            listView.setOnItemClickListener { parent, view, position, id ->
                selectedPeriod = position
                spinnerAdapter.setSelectedIndex(position)
                shareTime.text = shareItems[position]
            }

            // Toggles the chosen list and swaps the arrow icon; the shared flag records the state
            // for the next tap.
            spinnerLayout.setOnClickListener {
                if (spinnerExpanded) {
                    listView.visibility = View.GONE
                    spinnerIcon.setBackgroundResource(R.drawable.icon_spinner_down)
                } else {
                    listView.visibility = View.VISIBLE
                    spinnerIcon.setBackgroundResource(R.drawable.icon_spinner_up)
                }
                spinnerExpanded = !spinnerExpanded
            }

            spinnerLayout2.setOnClickListener {
                spinnerExpanded = false
                listView.visibility = View.GONE
                spinnerIcon.setBackgroundResource(R.drawable.icon_spinner_down)
            }

            closeDialog.setOnClickListener {
                dialog.dismiss()
            }

            btnShare.setOnClickListener {
                // Position 3, the last label, falls into else and sends 360 minutes.
                var selectTime = 15
                when (selectedPeriod) {
                    0 -> selectTime = 15
                    1 -> selectTime = 30
                    2 -> selectTime = 60
                    else -> selectTime = 360
                }
                // The request is fired before tracking; the dialog is dismissed only later, in the
                // success callback.
                requestShareUrl(mContext, dialog, selectTime)

                Log.d("TTTTT", "select time = $selectTime")

                // The analytics label comes from the minute value, e.g. 60 becomes "1H" and 360
                // falls through to "6H".
                var trackSelectTime = when (selectTime) {
                    15 -> "15M"
                    30 -> "30M"
                    60 -> "1H"
                    else -> "6H"
                }
                AnalyticsTracker.getInstance().trackEventParams("SharePeriodPop_ClickShare", "share_period", trackSelectTime)
            }
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
    }

    /**
     * Returns the default display's height in physical pixels, which showShareDialog compares
     * against 600dp converted to pixels.
     */
    fun getScreenHeight(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        return outMetrics.heightPixels
    }
}
