/*
 * Declares the place (geofence) endpoints as Retrofit methods returning Observables of
 * ResponseBean. Place ids go in the path, filters in a query map and edits in a prebuilt body.
 * Builder binds them to ApiService.HOST, the same host as the main API.
 */
package com.cydalin.geo.core.network;

import com.cydalin.geo.common.network.BuildFactory;
import com.cydalin.geo.core.network.bean.GeofenceBean;
import com.cydalin.geo.core.network.bean.NoticeBean;
import com.cydalin.geo.core.network.bean.ResponseBean;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Places (geofences), their enter/leave events and the circle notice list.
 */
public interface GeofenceApiService {

    //当前用户所有圈子的地点
    @GET("/v1/geofences/mine")
    Observable<ResponseBean<List<GeofenceBean>>> getMyGeofenceList();

    @GET("/v1/geofences")
    Observable<ResponseBean<List<GeofenceBean>>> getGeofenceList(@QueryMap Map<String, String> query);

    @POST("/v1/geofences")
    Observable<ResponseBean<GeofenceBean>> postGeofenceCreate(@Body RequestBody body);

    /**
     * Edits use POST on the id path, the same path the DELETE below targets.
     */
    @POST("/v1/geofences/{id}")
    Observable<ResponseBean<GeofenceBean>> postGeofenceEdit(@Path("id") String id, @Body RequestBody body);

    /**
     * Its payload is a String rather than a GeofenceBean.
     */
    @DELETE("/v1/geofences/{id}")
    Observable<ResponseBean<String>> deleteGeofence(@Path("id") String id);

    //成员进出提醒设置
    @POST("/v1/geofences/{id}/notify")
    Observable<ResponseBean<Object>> postNewGeofenceNotifySet(@Path("id") String id, @QueryMap Map<String, String> query, @Body RequestBody body);

    /**
     * Body only; the events to report are encoded in it.
     */
    @POST("/v1/geofence-events")
    Observable<ResponseBean<String>> postGeofenceEvent(@Body RequestBody body);

    @GET("/v1/circles/{id}/notices")
    Observable<ResponseBean<NoticeBean>> getCircleNoticeList(@Path("id") String circleId, @QueryMap Map<String, String> query);

    class Builder {

        public static GeofenceApiService getApiServer() {
            return BuildFactory.getInstance().create(GeofenceApiService.class, ApiService.HOST);
        }

    }
}
