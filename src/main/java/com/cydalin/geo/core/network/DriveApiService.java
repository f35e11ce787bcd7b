/*
 * Declares the drive endpoints as Retrofit methods returning Observables of ResponseBean. Reads
 * take a query map, the two history reads also take a circle id, and the upload takes a prebuilt
 * body. Builder binds them to ApiService.HOST.
 */
package com.cydalin.geo.core.network;

import com.cydalin.geo.common.network.BuildFactory;
import com.cydalin.geo.core.network.bean.DriveBean;
import com.cydalin.geo.core.network.bean.DriveReportBean;
import com.cydalin.geo.core.network.bean.HistoryReportBean;
import com.cydalin.geo.core.network.bean.ResponseBean;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Drives, the weekly drive report and the filtered history (footprint line and report timeline).
 */
public interface DriveApiService {

    @GET("/v1/drives")
    Observable<ResponseBean<DriveBean>> requestCircleDrive(@QueryMap Map<String, String> query);

    @GET("/v1/drives/report")
    Observable<ResponseBean<DriveReportBean>> requestCircleDriveReport(@QueryMap Map<String, String> query);

    /**
     * This and the next call share the HistoryReportBean payload and differ only in the final path
     * segment.
     */
    @GET("/v1/circles/{id}/history/line")
    Observable<ResponseBean<HistoryReportBean>> requestCircleHistoryLineFilter(@Path("id") String circleId, @QueryMap Map<String, String> query);

    @GET("/v1/circles/{id}/history/report")
    Observable<ResponseBean<HistoryReportBean>> requestCircleHistoryReportFilter(@Path("id") String circleId, @QueryMap Map<String, String> query);

    /**
     * The single write here: the body alone, with no path id or query.
     */
    @POST("/v1/drives")
    Observable<ResponseBean<Object>> postDriveRecord(@Body RequestBody body);

    class Builder {

        public static DriveApiService getApiServer() {
            // Reuses ApiService.HOST instead of a host of its own.
            return BuildFactory.getInstance().create(DriveApiService.class, ApiService.HOST);
        }

    }
}
