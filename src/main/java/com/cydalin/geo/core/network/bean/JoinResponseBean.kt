package com.cydalin.geo.core.network.bean

/**
 * Holds circle id, user id, msg_key, public_key and mode, but toString prints only the first three
 * fields.
 */
class JoinResponseBean {
    var circle_id = 0
    var uid = 0
    var msg_key = ""
    var public_key = ""
    var mode = 0
    override fun toString(): String {
        return "JoinResponseBean{" +
                "circle_id=" + circle_id +
                ", uid=" + uid +
                ", msg_key=" + msg_key +
                '}'
    }
}
