// Stand-in for Play services' Geofence: a circular region with an id and the transitions it reports.
package com.google.android.gms.location;

public final class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1, GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    private final double latitude, longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expirationDuration = b.expirationDuration;
        transitionTypes = b.transitionTypes;
    }

    public String getRequestId() { return requestId; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public long getExpirationDuration() { return expirationDuration; }
    public int getTransitionTypes() { return transitionTypes; }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude; this.longitude = longitude; this.radius = radius; return this;
        }
        public Builder setExpirationDuration(long millis) { expirationDuration = millis; return this; }
        public Builder setTransitionTypes(int types) { transitionTypes = types; return this; }
        /**
         * No checks; the library's build throws IllegalArgumentException when the request id,
         * region, transition types or expiration is unset, whereas here expiration defaults to
         * never.
         */
        public Geofence build() { return new Geofence(this); }
    }
}
