/*
 * Generic envelope of data, code and msg. Gson reads data through EmptyStringAsNullTypeAdapter
 * instead of its default adapter for T, and toString prints all three.
 */
package com.cydalin.geo.core.network.bean;

import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;

public class ResponseBean<T> implements Serializable {
    // 返回数据
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    public T    data;

    // 请求码
    public int      code;

    public String   msg;


    @Override
    public String toString() {
        return "ResponseBean{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
