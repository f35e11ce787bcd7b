/*
 * Holds a circle record with nested Member and LastGps types, and every property is a mutable var
 * with a default, so an instance can be built empty and filled field by field. Each of the three
 * classes overrides toString, and the circle's dump nests the member dumps, which in turn nest the
 * last_gps dump.
 */
package com.cydalin.geo.core.network.bean

import app.util.DateUtils2
import com.cydalin.geo.common.address.Place

class CircleBean {
    var id = 0
    var type = 0
    var author_uid = 0
    var name: String = ""
    var has_vip_member = false
    var member_count = 0
    var match_code: String? = null
    /**
     * Null until assigned, in which case toString prints member=null rather than a list.
     */
    var member: List<Member>? = null
    var match_code_expire: Long = 0
    var share_text : String = ""
    var share_url: String = ""
    var no_msg_key: Boolean = false
    var expire : Long = 0
    class Member {
        var uid = 0
        var username = ""
        var client_type = 0
        var gps_status = 0
        var join_time: Long = 0
        var avatar: String = ""
        var brand: String = ""
        var place: Place? = null
        var version: String = ""
        var last_gps: LastGps? = null
        var background_error: Int = 0
        var error = 0

        /**
         * Prints only the identity, client, place and last_gps fields, leaving out join_time,
         * gps_status, avatar, version and both error fields.
         */
        override fun toString(): String {
            return "Member{" +
                    "id=" + uid +
                    ", name='" + username + '\'' +
                    ", client_type='" + client_type + '\'' +
                    ", brand='" + brand + '\'' +
                    ", place=" + place +
                    ", last_gps=" + last_gps +
                    '}'
        }
    }

    class LastGps {
        var time: Long = 0
        var data: String? = null
        override fun toString(): String {
            // Shows the raw time beside its DateUtils2 full date-time form, and data is not
            // printed.
            return "LastGps{" +
                    "time=" + time +
                    "timeStr=" + DateUtils2.formatDateTimeFull(time) +
                    '}'
        }
    }

    override fun toString(): String {
        return "CircleBean{" +
                "id=" + id +
                ", type=" + type +
                ", author_uid=" + author_uid +
                ", name='" + name + '\''.toString() +
                ", has_vip_member='" + has_vip_member + '\''.toString() +
                ", member_count='" + member_count + '\''.toString() +
                ", match_code='" + match_code + '\''.toString() +
                ", match_code_expire=" + match_code_expire +
                ", share_url='" + share_url + '\''.toString() +
                ", member=" + member +
                '}'
    }
}
