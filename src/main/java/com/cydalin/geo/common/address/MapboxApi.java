package com.cydalin.geo.common.address;

import com.airbnb.lottie.h_2;
import com.cydalin.geo.common.network.BuildFactory;

/**
 * Retrofit service for the Mapbox base URL, obtained through BuildFactory's per-URL cache.
 */
public interface MapboxApi {


    abstract class ApiHolder {

        public static MapboxApi getApi() {
            h_2.a(BuildFactory.getInstance().create(MapboxApi.class, "https://api.mapbox.com/"));
            return null;
        }

    }

}
