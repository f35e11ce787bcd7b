/*
 * Wraps a UserInfoBean with a flag. The flag is a boxed Boolean, so it is null, not false, when
 * the key is absent.
 */
package com.cydalin.geo.core.network.bean;

public class UserInfoResponseBean {
    public UserInfoBean user_info;
    public Boolean public_key_changed; // 登录秘钥是否改变

    @Override
    public String toString() {
        return "UserInfoResponseBean{" +
                "user_info=" + user_info +
                ", public_key_changed=" + public_key_changed +
                '}';
    }
}
