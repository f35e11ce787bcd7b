/*
 * Measures free VIP conversion: it records when milestones happen and how long after first launch
 * and after the grant they occur. Timestamps are saved as JSON in shared preferences.
 * recordAppStart loads the saved state and stamps the first launch time. updateBillingStatus acts
 * only when freeBillingTime is positive, and it sends each milestone event at most once: it checks
 * that the milestone's timestamp is zero, then stamps it and saves.
 */
package com.cydalin.geo.core.billing

import android.content.SharedPreferences
import com.google.gson.Gson
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.CircleCacheManager
import org.json.JSONObject
import app.log.AppEnvironment
import app.log.KLog
import java.io.Serializable

/**
 * Description: 免费赠送VIP用户转化率统计
 *
 */
object FreeBillingCollector {

    private var collectorInfo = CollectorInfo()
    /**
     * 上报距应用启动和获得免费VIP的小时数
     */
    private fun sendIntervalEvent(eventName: String) {
        val properties = JSONObject()
        // Integer division rounds hours down; for example, 5,400,000 ms gives 1.
        val startIntervalTime = (System.currentTimeMillis() - collectorInfo.appStartTime) / (3600 * 1000)
        val billingIntervalTime = (System.currentTimeMillis() - collectorInfo.freeBillingTime) / (3600 * 1000)
        properties.put("start_interval",  startIntervalTime)
        properties.put("billing_interval",  billingIntervalTime)
        KLog.debug("$eventName start_interval=$startIntervalTime billing_interval=$billingIntervalTime")
        AnalyticsTracker.getInstance().trackEvent(eventName, properties)
    }

    private fun getPreferences(): SharedPreferences {
        return AppEnvironment.getContext().getSharedPreferences("FreeBillingCollector", 0)
    }

    private fun loadInfo() {
        val json = getPreferences().getString("KEY_BEAN", "")
        // If parsing fails, the current in-memory info is kept.
        try {
            collectorInfo = Gson().fromJson<CollectorInfo>(json, CollectorInfo::class.java)
        } catch (e: Exception) {
            ///ignore
        }
    }

    private fun saveInfo() {
        val json = Gson().toJson(collectorInfo)
        getPreferences().edit().putString("KEY_BEAN", json).apply()
    }

    fun recordAppStart() {
        // Storage is read only while the start time is unset, so after a successful load the
        // in-memory copy is used.
        if (collectorInfo.appStartTime == 0L) {
            loadInfo()
        }
        if (collectorInfo.appStartTime == 0L) collectorInfo.appStartTime = System.currentTimeMillis()
        saveInfo()
    }

    fun updateBillingStatus() {
        if (collectorInfo.freeBillingTime > 0) {
            if (CircleCacheManager.getInstance().hasOtherCircle() && collectorInfo.hasOtherCircleTime == 0L) {
                collectorInfo.hasOtherCircleTime = System.currentTimeMillis()
                sendIntervalEvent("FREE_CIRCLE")
                saveInfo()
            }
            if (AccountManager.getInstanceHolder().isMember()) {
                // The difference is freeBillingTime minus now. It exceeds 72 hours only when
                // freeBillingTime is more than 72 hours in the future.
                if (collectorInfo.freeBillingTime - System.currentTimeMillis() > 72 * 3600 * 1000L && collectorInfo.billingSuccessTime == 0L) {
                    collectorInfo.billingSuccessTime = System.currentTimeMillis()
                    sendIntervalEvent("FREE_SUCCESS")
                    saveInfo()
                }
            } else {
                // Any non-member state is recorded as a cancel, once.
                if (collectorInfo.billingCancelTime == 0L) {
                    collectorInfo.billingCancelTime = System.currentTimeMillis()
                    sendIntervalEvent("FREE_CANCEL")
                    saveInfo()
                }
            }
        }
    }

    /**
     * All fields are epoch milliseconds, and 0 means the event has not happened yet.
     */
    private class CollectorInfo : Serializable {
        var appStartTime: Long = 0//应用第一次启动时间
        var freeBillingTime: Long = 0//获得免费VIP时间
        var hasOtherCircleTime: Long = 0//拥有除默认围栏外的第一个围栏时间
        var billingSuccessTime: Long = 0//计费成功时间
        var billingCancelTime: Long = 0//计费失败或未知时间
    }
}
