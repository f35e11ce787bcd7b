/*
 * Sends analytics about circle members' locations at most twice after each start(): once on the
 * first collectLocation call, and once on the first call made at least 60 seconds after start().
 * The state moves from FIRST to ONE_MIN to NONE. In NONE, calls do nothing until start() runs
 * again.
 */
package com.cydalin.geo.ui.circle

import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.network.bean.CircleBean
import org.json.JSONObject

object CircleInfoCollector {

    private var state: GetTime = GetTime.NONE

    private var startTime: Long = 0

    fun start() {
        startTime = System.currentTimeMillis()
        state = GetTime.FIRST
    }

    fun collectLocation(circleBean: CircleBean) {
        when (state) {
            GetTime.FIRST -> {
                reportMemberLocations(circleBean)
                state = GetTime.ONE_MIN
            }
            GetTime.ONE_MIN -> {
                // The time is measured from start(), not from the first report. For example, with
                // start at t=0 and the first report at t=5s, the second report comes on the first
                // call at or after t=60s.
                if (System.currentTimeMillis() - startTime >= 60_000) {
                    reportMemberLocations(circleBean)
                    state = GetTime.NONE
                }
            }
            else -> {}
        }
    }

    private fun reportMemberLocations(circleBean: CircleBean) {
        // Skips members for whom AccountManager's isUid returns true; a null member list sends
        // nothing.
        circleBean.member?.forEach { member ->
            if (!AccountManager.getInstance().isUid(member.uid)) {
                val last = member.last_gps?.time ?: 0L
                // Seconds since the member's last GPS fix. A fix time in the future clamps to 0,
                // and no fix at all gives -1, which also makes hasLocation false.
                var interval = (System.currentTimeMillis() - last) / 1000
                if (interval < 0) {
                    interval = 0
                }
                if (last == 0L) {
                    interval = -1
                }
                val joinInterval = (System.currentTimeMillis() - member.join_time) / 1000
                val json = JSONObject().apply {
                    put("interval", interval)  // last location interval
                    put("joinInterval", joinInterval)
                    put("memberId", member.uid)
                    put("gps_status", member.gps_status)
                    put("gps_error", member.error)
                    put("circleId", circleBean.id)
                    put("has_vip_member", circleBean.has_vip_member)
                    put("member_count", circleBean.member_count)
                    put("client_type", member.client_type)
                    put("brand", member.brand)
                    put("hasAddress", !member.place?.address.isNullOrEmpty())
                    put("hasLocation", interval >= 0)
                    // Read before collectLocation advances the state, so it records FIRST or
                    // ONE_MIN for the report being sent.
                    put("getTime", state.name)
                }
                AnalyticsTracker.getInstance().trackEvent("LocationUpdateShow", json)
            }
        }
    }

    enum class GetTime {
        NONE, FIRST, ONE_MIN
    }
}
