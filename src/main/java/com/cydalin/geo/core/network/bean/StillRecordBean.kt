package com.cydalin.geo.core.network.bean

/**
 * A stay shown on the history list, handed to StillDetailActivity as JSON.
 */
class StillRecordBean {
    var name: String? = null
    var address: String? = null
    var durationTime: String? = null
    var from: String? = null
    var isFence = false
    var isCircleHolder = false
    var latitude = 0.0
    var longitude = 0.0
}
