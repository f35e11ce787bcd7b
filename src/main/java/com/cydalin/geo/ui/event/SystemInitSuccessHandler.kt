/*
 * Success path for the system init request, taking a ResponseBean cast from the untyped argument.
 */
package com.cydalin.geo.ui.event

import com.google.gson.Gson
import com.cydalin.geo.core.network.bean.Halloween
import com.cydalin.geo.core.network.bean.ResponseBean
import app.log.KLog

class SystemInitSuccessHandler(private val manager: EventManager): (Any?) -> Unit {
    override fun invoke(t: Any?) {
        invoke(t as ResponseBean<Halloween>)
    }

    operator fun invoke(responseBean: ResponseBean<Halloween>) {
        KLog.info("Event_Manager", responseBean.data)
        // State changes only for code 0 with non-null data. The Halloween config is then set on
        // the manager and stored as JSON under the Halloween key. Null data changes nothing.
        if (responseBean.code == 0) {
            val halloween = responseBean.data
            if (halloween != null) {
                EventManager.getPrefs(manager).edit().remove("Halloween").apply()
                EventManager.setHalloween(manager, halloween)
                val json = Gson().toJson(halloween)
                EventManager.getPrefs(manager).edit().putString("Halloween", json).apply()
            }
            KLog.info("Event_Manager", "updateConfig success")
        }
    }

}
