package com.cydalin.geo.core.network.bean

/**
 * Holds a circle id, user id and public key, all mutable with zero or empty defaults, printable
 * through toString.
 */
class JoinRequestBean {
    var circle_id = 0
    var uid = 0
    var public_key = ""
    override fun toString(): String {
        return "JoinRequestBean{" +
                "circle_id=" + circle_id +
                ", uid=" + uid +
                ", public_key=" + public_key +
                '}'
    }
}
