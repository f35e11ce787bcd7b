/*
 * Plain mutable record of payment and account fields, each with a getter and setter, filled by
 * Gson through field names. The underscored names such as member_id and used_devices_ios are
 * therefore the JSON keys, and renaming a field silently stops it from being read.
 */
package com.cydalin.geo.core.network.bean;

import com.google.gson.annotations.SerializedName;

public class PaymentNotifyBean {
    /**
     * Primitive int, so a missing key leaves it 0 rather than null; the same holds for expire.
     */
    private int paider;
    private int expire;
    private String used_devices_ios;
    private String used_devices_android;
    /**
     * The JSON key is switch, a Java keyword, so the annotation maps it to switchX. Typed Object,
     * it takes whatever JSON value arrives: Gson yields a Double for 1 and a map for an object.
     */
    @SerializedName("switch")
    private Object switchX;
    private String member_id;
    private String avatar;
    private String email;
    private String username;
    private String nickname;

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public int getExpire() {
        return expire;
    }

    public String getMember_id() {
        return member_id;
    }

    public String getNickname() {
        return nickname;
    }

    public int getPaider() {
        return paider;
    }

    public Object getSwitchX() {
        return switchX;
    }

    public String getUsed_devices_android() {
        return used_devices_android;
    }

    public String getUsed_devices_ios() {
        return used_devices_ios;
    }

    public String getUsername() {
        return username;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPaider(int paider) {
        this.paider = paider;
    }

    public void setSwitchX(Object switchX) {
        this.switchX = switchX;
    }

    public void setUsed_devices_android(String used_devices_android) {
        this.used_devices_android = used_devices_android;
    }

    public void setUsed_devices_ios(String used_devices_ios) {
        this.used_devices_ios = used_devices_ios;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
