// Stand-in for Play services' DetectedActivity: an activity type with its confidence (0..100).
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0, ON_BICYCLE = 1, ON_FOOT = 2, STILL = 3, UNKNOWN = 4, TILTING = 5, WALKING = 7, RUNNING = 8;

    private final int type, confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() { return type; }

    public int getConfidence() { return confidence; }
}
