package com.cydalin.geo.core.network.bean

/**
 * Description: 用户信息
 *
 */
data class UserBean(
    var access_token: String,
    var action_token: String,
    var auto_login_token: String,
    var avatar: String,
    var avatar_md5: String,
    var country: String,
    var email: String,
    var expires_in: Int,
    var firstname: String,
    var from_platform: Int,
    var lastname: String,
    var member_code: String,
    var member_id: Int,
    var mobile: String,
    var nickname: String,
    var refresh_token: String,
    var scope: String,
    var token_type: String,
    var uid: Int,
    var used_device: Int
)
