/*
 * Declares Retrofit endpoints, each returning an RxJava Observable of a ResponseBean whose payload
 * type differs per call. Circle and user ids go into the path through @Path, optional parameters
 * go through a @QueryMap whose entries become query pairs, and request bodies arrive already built
 * as OkHttp RequestBody. Builder.getApiServer asks BuildFactory for an implementation bound to
 * HOST, the same host the drive and geofence interfaces use.
 */
package com.cydalin.geo.core.network;

import com.cydalin.geo.common.network.BuildFactory;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.core.network.bean.CircleDateRefreshBean;
import com.cydalin.geo.core.network.bean.CircleKeyBean;
import com.cydalin.geo.core.network.bean.CircleLocationStateBean;
import com.cydalin.geo.core.network.bean.EventBean;
import com.cydalin.geo.core.network.bean.Halloween;
import com.cydalin.geo.core.network.bean.HistoryBean;
import com.cydalin.geo.core.network.bean.PaymentInfoBean;
import com.cydalin.geo.core.network.bean.RealtimeBean;
import com.cydalin.geo.core.network.bean.ResponseBean;
import com.cydalin.geo.core.network.bean.ShareLocationBean;
import com.cydalin.geo.core.network.bean.UpgradeBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.core.network.bean.UserInfoResponseBean;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Main app API: circles, locations, user info, payments. Bodies are JSON from HttpParamUtils.
 */
public interface ApiService {

    /**
     * Base address for the interfaces here; DriveApiService and GeofenceApiService build against
     * it too, so changing it moves all three.
     */
    String HOST = "https://api.geo-service.example";

    //上传位置 upload_mode: 1 cached history, 2/3 live
    @POST("/v1/gps")
    Observable<ResponseBean<RealtimeBean>> postCircleData(@QueryMap Map<String, String> query, @Body RequestBody body);

    //上传推送token和设备信息
    @POST("/v1/system/client")
    Observable<ResponseBean<Object>> requestSystemClient(@Body RequestBody body);

    /**
     * Parameters come only from the query map; an empty map sends the bare path with no query
     * string.
     */
    @GET("/v1/circle-keys")
    Observable<ResponseBean<List<CircleKeyBean>>> requestCircleKey(@QueryMap Map<String, String> query);

    @GET("/v1/circle-refresh")
    Observable<ResponseBean<CircleDateRefreshBean>> requestCircleDataRefresh(@QueryMap Map<String, String> query);

    @POST("/v1/circle-join-response")
    Observable<ResponseBean<Object>> postCircleJoinResponse(@Body RequestBody body);

    /**
     * The {id} segment is filled from circleId, which Retrofit URL-encodes by default.
     */
    @POST("/v1/circles/{id}/code")
    Observable<ResponseBean<Object>> postCircleCode(@Path("id") String circleId, @Body RequestBody body);

    /**
     * DELETE with no body; the uid travels in the path and anything else in the query map.
     */
    @DELETE("/v1/users/{uid}")
    Observable<ResponseBean<Object>> requestDeleteUserInfo(@Path("uid") String uid, @QueryMap Map<String, String> query);

    //订阅支付通知
    @POST("/v1/subscription/notify")
    Observable<ResponseBean<UserInfoBean>> postPaymentNotify(@Body RequestBody body);

    @GET("/v1/circles")
    Observable<ResponseBean<List<CircleBean>>> requestAllCircle(@QueryMap Map<String, String> query);

    /**
     * Takes no arguments at all: no circle id and no query, unlike the other circle reads.
     */
    @GET("/v1/gps-state")
    Observable<ResponseBean<List<CircleLocationStateBean>>> requestAllCircleGpsState();

    @GET("/v1/circles/{id}")
    Observable<ResponseBean<CircleBean>> requestGetCircle(@Path("id") String circleId, @QueryMap Map<String, String> query);

    @POST("/v1/circles")
    Observable<ResponseBean<CircleBean>> postCreateCircle(@QueryMap Map<String, String> query, @Body RequestBody body);

    @POST("/v1/circle-join")
    Observable<ResponseBean<CircleBean>> postJoinCircle(@QueryMap Map<String, String> query, @Body RequestBody body);

    /**
     * Uses POST on the same path that the GET above and the DELETE below use, and its payload is a
     * String rather than a CircleBean.
     */
    @POST("/v1/circles/{id}")
    Observable<ResponseBean<String>> postSetCircle(@Path("id") String circleId, @QueryMap Map<String, String> query, @Body RequestBody body);

    @DELETE("/v1/circles/{id}")
    Observable<ResponseBean<Object>> requestDeleteCircle(@Path("id") String circleId, @QueryMap Map<String, String> query);

    @HTTP(method = "DELETE", path = "/v1/circles/{id}/members", hasBody = true)
    Observable<ResponseBean<Object>> requestDeleteCircleMember(@Path("id") String circleId, @Body RequestBody body);

    //提交用户资料，返回云端的用户信息
    @POST("/v1/users/{uid}")
    Observable<ResponseBean<UserInfoResponseBean>> postSetUserInfo(@Path("uid") String uid, @Body RequestBody body);

    /**
     * PUT to the same path as the POST above; the two differ in payload type, UserInfoBean here
     * against UserInfoResponseBean there.
     */
    @PUT("/v1/users/{uid}")
    Observable<ResponseBean<UserInfoBean>> requestSetUserInfo(@Path("uid") String uid, @Body RequestBody body);

    @GET("/v1/subscription")
    Observable<ResponseBean<PaymentInfoBean>> requestPaymentInfo();

    @GET("/v1/app/version")
    Observable<ResponseBean<UpgradeBean>> requestNewVersion();

    // Event config: data is null when no event runs.
    @GET("/v1/event/config")
    Observable<ResponseBean<EventBean>> requestEventConfig();

    @GET("/v1/system/init")
    Observable<ResponseBean<Halloween>> requestSystemInit();

    @GET("/v1/circles/{id}/history")
    Observable<ResponseBean<HistoryBean>> requestCircleHistory(@Path("id") String circleId, @QueryMap Map<String, String> query);

    @POST("/v1/location-share")
    Observable<ResponseBean<ShareLocationBean>> postLocationShare(@Body RequestBody body);

    @POST("/v1/circles/{id}/sos")
    Observable<ResponseBean<Object>> postSos(@Path("id") String circleId, @Body RequestBody body);

    @POST("/v1/circles/{id}/check-in")
    Observable<ResponseBean<Object>> postCheckIn(@Path("id") String circleId, @Body RequestBody body);

    /**
     * Only the path id is sent; there is no body and no query.
     */
    @POST("/v1/circles/{id}/refresh-push")
    Observable<ResponseBean<Object>> postIosRefreshPush(@Path("id") String circleId);

    @GET("/v1/circles-waiting")
    Observable<ResponseBean<List<CircleBean>>> getWaitingCircles();

    /**
     * DELETE on a sub-path of the GET above, with the id in the path and nothing else.
     */
    @DELETE("/v1/circles-waiting/{id}")
    Observable<ResponseBean<Object>> deleteWaitingCircle(@Path("id") String circleId);

    /**
     * Nested in the interface, so it is implicitly public and static; callers reach it as
     * ApiService.Builder.
     */
    class Builder {

        public static ApiService getApiServer() {
            return BuildFactory.getInstance().create(ApiService.class, HOST);
        }

    }
}
