/*
 * Declares Retrofit POST endpoints for guest login, guest-to-account binding and subscription
 * recovery, each yielding an RxJava Observable of ResponseBean; Builder.getApiServer builds the
 * client through BuildFactory.
 */
package com.cydalin.geo.core.network;

import com.cydalin.geo.common.network.BuildFactory;
import com.cydalin.geo.core.network.bean.ResponseBean;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface GuestApiService {

    //游客登录
    @POST("/v1/temp-user")
    Observable<ResponseBean<UserBean>> guestLogin(@QueryMap Map<String, Object> headers, @Body RequestBody body);

    //游客绑定
    @POST("/v1/bind-user")
    Observable<ResponseBean<UserInfoBean>> guestBindAccount(@QueryMap Map<String, Object> headers, @Body RequestBody body);

    //订阅补单
    @POST("/v1/subscription/recover")
    Observable<ResponseBean<UserInfoBean>> postPaymentNotify(@Body RequestBody body);


    class Builder {

        public static GuestApiService getApiServer() {
            return BuildFactory.getInstance().create(GuestApiService.class, "https://api.geo-service.example");
        }

    }
}
