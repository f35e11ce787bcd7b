/*
 * Holds the parameters of one circular geofence and converts them into a Play Services Geofence.
 * The nested Builder collects values through chained setters, with the request id fixed by its
 * constructor, and build hands them all to the private constructor. toGeofence copies centre,
 * radius, expiry, request id and transition types; tag, loitering delay and reserved are kept in
 * the object but not passed on.
 */
package app.geofence;

import com.google.android.gms.location.Geofence;

/**
 * 一个请求
 */
public class GeofenceRequest {

    private String requestId;//请求标识
    private double latitude,longitude;//中心点
    private float radius;//半径
    private long expirationDuration;//有效期
    private int transitionTypes;//进入消失..
    private int loiteringDelay;
    /**
     * The Builder has no setter for this, so requests built through it always hold 0.
     */
    private int reserved;
    private String tag;//tag

    /**
     * Uses the latitude, longitude and radius as a circular region; unset values reach the Play
     * Services builder as zeros.
     */
    public Geofence toGeofence(){
        return new Geofence.Builder()
                .setCircularRegion(latitude,longitude,radius)
                .setExpirationDuration(expirationDuration)
                .setRequestId(requestId)
                .setTransitionTypes(transitionTypes)
                .build();
    }

    /**
     * Private, so instances come only from Builder.build; note the argument order differs from the
     * field order, with tag and loiteringDelay first.
     */
    private GeofenceRequest(String tag, int loiteringDelay, String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes, int reserved){
        this.tag = tag;
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
        this.reserved = reserved;
        this.loiteringDelay = loiteringDelay;
    }



    /**
     * builder for create geofence
     */
    public static class Builder{
        private String requestId;//请求标识
        private double latitude,longitude;//中心点
        private float radius;//半径
        private long expirationDuration;//有效期
        private int transitionTypes;//进入消失..
        private int loiteringDelay;
        private int reserved;
        private String tag;

        /**
         * The request id can only be given here, so every builder carries one from the start.
         */
        public Builder(String requestId){
            this.requestId = requestId;
        }

        /**
         * Any setter not called leaves its default, for example radius 0 or tag null.
         */
        public GeofenceRequest build(){
            return new GeofenceRequest(tag,loiteringDelay,requestId,latitude,longitude,radius,expirationDuration,transitionTypes,reserved);
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;return this;
        }

        public Builder setTag(String tag){
            this.tag = tag; return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;return this;
        }

        /**
         * A bit mask of Geofence transition constants, such as ENTER | EXIT.
         */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;return this;
        }
    }

}
