/*
 * Declares the account server's Retrofit endpoints; each returns an Observable of a ResponseBean
 * that wraps the payload type. Callers build the RequestBody and the query maps themselves, so the
 * encoding and the parameter names are theirs to get right. getInstance passes this interface and
 * HOST to BuildFactory to get the implementation.
 */
package com.cydalin.geo.core.api;

import com.cydalin.geo.common.network.BuildFactory;
import com.cydalin.geo.core.network.bean.AutoLoginBean;
import com.cydalin.geo.core.network.bean.OssTokenBean;
import com.cydalin.geo.core.network.bean.ResponseBean;
import com.cydalin.geo.core.network.bean.UserBean;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Account server: sign-up, tokens, e-mail codes, feedback and its upload credential. Requests
 * to its *.cloudservice.example host carry the cloud token when one is set (AuthHeaderProvider).
 */
public interface AccountApi {

    /**
     * Each path below starts with a slash, so Retrofit resolves it against the root of this host.
     */
    String HOST = "https://account.cloudservice.example";

    //grant_type password: e-mail login; client_credentials: short-lived client token
    @POST("/v1/oauth/token")
    Observable<ResponseBean<UserBean>> userClientToken(@QueryMap Map<String, Object> query, @Body RequestBody body);

    @POST("/v1/oauth/third-party")
    Observable<ResponseBean<UserBean>> thirdRegisterLogin(@QueryMap Map<String, Object> query, @Body RequestBody body);

    //注册
    @POST("/v1/accounts")
    Observable<ResponseBean<UserBean>> userAccount(@QueryMap Map<String, Object> query, @Body RequestBody body);

    @POST("/v1/oauth/auto-login")
    Observable<ResponseBean<AutoLoginBean>> requestAutoLogin(@QueryMap Map<String, Object> query, @Body RequestBody body);

    //发送邮箱验证码
    @POST("/v1/captcha")
    Observable<ResponseBean<Object>> emailCaptcha(@Body RequestBody body);

    @POST("/v1/captcha/validate")
    Observable<ResponseBean<Object>> emailCaptchaValidate(@Body RequestBody body);

    /**
     * This is the only GET here, and the only query map typed to String values.
     */
    @GET("/v1/oss/credential")
    Observable<ResponseBean<OssTokenBean>> requestOssCredential(@QueryMap Map<String, String> query);

    @POST("/v1/feedback")
    Observable<ResponseBean<UserBean>> postFeedback(@QueryMap Map<String, Object> query, @Body RequestBody body);

    /**
     * This posts to the same path as logout below; the two differ only in the payload type the
     * reply is parsed into.
     */
    @POST("/v1/logout")
    Observable<ResponseBean<UserBean>> userLogout();

    @POST("/v1/logout")
    Observable<ResponseBean<Object>> logout();

    @HTTP(method = "DELETE", path = "/v1/accounts", hasBody = true)
    Observable<ResponseBean<Object>> deleteAccount(@Body RequestBody body);

    static AccountApi getInstance() {
        return BuildFactory.getInstance().create(AccountApi.class, HOST);
    }
}
