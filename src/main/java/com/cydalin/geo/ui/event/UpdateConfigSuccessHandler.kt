/*
 * Success path for the config update. On code 0 it stores the new EventBean on the manager and as
 * JSON under event_cache_key, then reports true. Any other code reports false.
 */
package com.cydalin.geo.ui.event

import com.google.gson.Gson
import com.cydalin.geo.core.network.bean.EventBean
import com.cydalin.geo.core.network.bean.ResponseBean
import app.log.KLog

class UpdateConfigSuccessHandler(private val manager: EventManager,
                                 private val callback: (Boolean) -> Unit): (Any?) -> Unit {
    operator fun invoke(responseBean: ResponseBean<EventBean>) {
        KLog.info("Event_Manager", responseBean.data)
        if (responseBean.code == 0) {
            val event = responseBean.data
            if (event != null) {
                // The per-alert keys show_count, alert_price and alert_price_original reset when
                // no event was cached or the alert id changed. For example, a cached id 5 with a
                // new id 5 keeps them, while a new id 6 clears them.
                if (EventManager.getEvent(manager) != null) {
                    if (event.alert?.id != EventManager.getEvent(manager)?.alert?.id) {
                        EventManager.getPrefs(manager).edit().remove("show_count").apply()
                        EventManager.getPrefs(manager).edit().remove("alert_price").apply()
                        EventManager.getPrefs(manager).edit().remove("alert_price_original").apply()
                    }
                } else {
                    EventManager.getPrefs(manager).edit().remove("show_count").apply()
                    EventManager.getPrefs(manager).edit().remove("alert_price").apply()
                    EventManager.getPrefs(manager).edit().remove("alert_price_original").apply()
                }
                EventManager.setEvent(manager, event)
                val json = Gson().toJson(event)
                EventManager.getPrefs(manager).edit().putString("event_cache_key", json).apply()
            } else {
                // Code 0 with no data clears the manager's cache, yet the callback still receives
                // true.
                EventManager.clearCache(manager)
            }
            KLog.info("Event_Manager", "updateConfig success")
            callback.invoke(true)
        } else {
            callback.invoke(false)
        }
    }

    override fun invoke(t: Any?) {
        invoke(t as ResponseBean<EventBean>)
    }

}
