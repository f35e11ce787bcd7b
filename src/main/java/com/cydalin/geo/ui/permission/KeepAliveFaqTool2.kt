/*
 * Decides when to show a background keep-alive guide dialog on a fixed set of phone brands,
 * keeping all its state in one private SharedPreferences file. recordShowTime appends timestamps
 * to a JSON list capped at 80 entries. needsReminder reads that list to estimate events per day,
 * and checkAndShow uses that estimate to offer the dialog after the first time. showGuideDialog
 * limits itself to once a day through its own stored timestamp, and a separate timestamp per id
 * serves shouldShowOther.
 */
package com.cydalin.geo.ui.permission

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.login.GlobalWebActivity
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.log.KLog
import java.util.concurrent.TimeUnit

object KeepAliveFaqTool2 {

    private fun closeGuideDialog(dialog: CustomDialog, view: View) {
        dialog.dismiss()
    }


    /**
     * Returns -1 when nothing was saved for this id, so shouldShowOther treats the last show as
     * long past.
     */
    private fun getOtherShowTime(context: Context, id: Int): Long {
        return getPrefs(context).getLong("OTHER_SHOW_TIME$id", -1)
    }

    private fun confirmGuideDialog(context: Context, dialog: CustomDialog, view: View) {
        AnalyticsTracker.getInstance().trackEventParams("BGGuide_Popup_ClickGetGuide")
        GlobalWebActivity.start(context, getGuideUrl(Build.BRAND))
        dialog.dismiss()
    }

    private fun getSelfShowTime(context: Context): Long {
        // Must match the key written in showGuideDialog. A value of -1 means the dialog was never
        // shown, which checkAndShow treats as first install.
        return getPrefs(context).getLong("SELF _SHOW_TIME", -1)
    }

    /**
     * Cached on first use, from whichever context arrives first.
     */
    private var prefs: SharedPreferences? = null

    private fun getPrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs = context.getSharedPreferences("KeepAliveFaqV2", Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    /**
     * Always returns a new mutable list: missing, empty or unparsable JSON gives an empty one,
     * never null.
     */
    private fun getTimeList(context: Context): MutableList<Long> {
        val json = getPrefs(context).getString("COUNT_LIST", "")
        val list = mutableListOf<Long>()
        if (json.isNullOrEmpty()) return list
        try {
            val type = object : TypeToken<List<Long>>() {}.type
            val list2: List<Long> = Gson().fromJson(json, type)
            list.addAll(list2)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }

    fun recordShowTime(context: Context) {
        if (isSupportedBrand(Build.BRAND).not()) return
        val list = getTimeList(context)
        KLog.info(list.toString())
        list.add(System.currentTimeMillis())
        // Keeps only the newest 80 timestamps: an 81st entry drops index 0.
        if (list.size > 80) {
            list.removeAt(0)
        }
        val json = Gson().toJson(list)
        getPrefs(context).edit().putString("COUNT_LIST", json).apply()
    }

    /**
     * Huawei and Honor share one page. Any other brand, supported or not, falls back to the xiaomi
     * page. Matching ignores case.
     */
    fun getGuideUrl(brand: String): String {
        return with("https://guide.example/2023/app/single_") {
            when {
                "huawei".equals(brand, true) || "honor".equals(brand, true) -> "${this}huawei.html"
                "vivo".equals(brand, true) -> "${this}vivo.html"
                "oppo".equals(brand, true) -> "${this}oppo.html"
                else -> "${this}xiaomi.html"
            }
        }
    }

    fun isSupportedBrand(brand: String): Boolean {
        return "huawei".equals(brand, true) ||
                "honor".equals(brand, true) ||
                "vivo".equals(brand, true) ||
                "oppo".equals(brand, true) ||
                "xiaomi".equals(brand, true) ||
                "redmi".equals(brand, true)
    }

    /**
     * Returns true when there are fewer than two timestamps, or when they all fall within 3 hours.
     * With more than a day of history it counts the entries from the last 24 hours. Between 3 and
     * 24 hours it extrapolates a daily rate instead.
     */
    fun needsReminder(context: Context): Boolean {
        val list = getTimeList(context)
        if (list.size >= 2) {
            val diff = list.last() - list.first()
            if (diff > TimeUnit.DAYS.toMillis(1)) {
                val startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
                var oneDayCount = 0
                list.forEach {
                    if (it > startTime) {
                        oneDayCount++
                    }
                }
                KLog.info("KeepAliveFaq", "oneDayCount=$oneDayCount")
                return oneDayCount > 30
            } else
                if (diff > TimeUnit.HOURS.toMillis(3)) {
                    // Example: 12 entries over 6 hours give day = 0.25 and average = 48, so the
                    // result is true. 6 entries over 6 hours give 24, so it is false.
                    val day = diff * 1.0f / TimeUnit.DAYS.toMillis(1)
                    val count = list.size
                    val average = count / day
                    KLog.info("KeepAliveFaq", "average=$average count=$count day=$day")
                    return average > 30
                }
        }
        return true
    }

    fun saveOtherShowTime(context: Context, id: Int, time: Long) {
        getPrefs(context).edit().putLong("OTHER_SHOW_TIME$id", time).apply()
    }

    /**
     * Allows one show per id per day on supported brands. An unsaved id reads as -1, so the check
     * passes.
     */
    fun shouldShowOther(context: Context, brand: String, id: Int): Boolean {
        val time = getOtherShowTime(context, id)
        return isSupportedBrand(brand) &&
                System.currentTimeMillis() - time > TimeUnit.DAYS.toMillis(1)
    }

    /**
     * firstInstall is used only as the "Pop_time" analytics value. The show time is saved before
     * the dialog is built, so a failure while building still blocks another try for a day. The
     * context must be an Activity; if it is not, the cast throws and the error is caught and
     * logged.
     */
    fun showGuideDialog(context: Context, firstInstall: String) {
        val lastTime = getSelfShowTime(context)
        if ((System.currentTimeMillis() - lastTime) <= TimeUnit.DAYS.toMillis(1)) return
        try {
            getPrefs(context).edit().putLong("SELF _SHOW_TIME", System.currentTimeMillis()).apply()
            AnalyticsTracker.getInstance().trackEventParams("BGGuide_Popup", "Pop_time", firstInstall)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_keepalive_faq, null)
            val customDialog = DialogFactory.getInstance().createCommonDialog(view, context as Activity)
            val confirmBtn = view.findViewById<TextView>(R.id.tv_confirm)
            val closeIcon = view.findViewById<View>(R.id.image_close)
            confirmBtn.setOnClickListener {
                confirmGuideDialog(context, customDialog, it)
            }
            closeIcon.setOnClickListener {
                closeGuideDialog(customDialog, it)
            }
            // Clears the decor padding and sets the window to full width so the layout spans the
            // screen.
            val window: Window? = customDialog?.window
            if (window != null) {
                window.decorView.setPadding(0, 0, 0, 0)
                val attributes = window.attributes
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                window.attributes = attributes
            }
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
    }

    /**
     * On a supported brand, a dialog that was never shown is offered as "FirstInstall". After that
     * it is offered as "NoUpdate" only when needsReminder returns false, and the one-day gap still
     * applies.
     */
    fun checkAndShow(context: Context) {
        val brand = Build.BRAND
        if (isSupportedBrand(brand)) {
            if (getSelfShowTime(context) < 0) {
                showGuideDialog(context, "FirstInstall")
            } else if (needsReminder(context).not()) {
                showGuideDialog(context, "NoUpdate")
            }
        }
    }
}
