/*
 * Declares one Retrofit GET returning a token string in a ResponseBean, created by
 * Builder.getApiServer through BuildFactory on MapBox_HOST.
 */
package com.cydalin.geo.core.network;

import com.cydalin.geo.common.network.BuildFactory;
import com.cydalin.geo.core.network.bean.ResponseBean;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface MapboxTokenApiService {
    /**
     * Must end with a slash, since Retrofit appends the relative path after it.
     */
    String MapBox_HOST = "https://token-api.example/";

    //获取mapbox授权token
    @GET("manager/v1/location-info")
    Observable<ResponseBean<String>> requestToken();

    class Builder {

        public static MapboxTokenApiService getApiServer() {
            return BuildFactory.getInstance().create(MapboxTokenApiService.class, MapBox_HOST);
        }

    }
}
