/*
 * Declares the Mapbox service type; ApiHolder gets an instance for the Mapbox base URL from
 * BuildFactory.
 */
package com.cydalin.geo.common.address;

import com.cydalin.geo.common.network.BuildFactory;

public interface MapboxApi {


    abstract class ApiHolder {

        public static MapboxApi getApi() {
            return BuildFactory.getInstance().create(MapboxApi.class, "https://api.mapbox.com/");
        }

    }

}
