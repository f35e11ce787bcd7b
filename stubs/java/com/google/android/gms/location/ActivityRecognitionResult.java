// Stand-in for Play services' ActivityRecognitionResult: the activities an intent carries as two
// int arrays (types, confidences), most probable first.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
    static final String TYPES = "gms.activity.types", CONFIDENCES = "gms.activity.confidences";

    private final ArrayList<DetectedActivity> activities;

    private ActivityRecognitionResult(List<DetectedActivity> activities) { this.activities = new ArrayList<>(activities); }

    /** Null when the intent carries no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        int[] t = intent.getIntArrayExtra(TYPES), c = intent.getIntArrayExtra(CONFIDENCES);
        if (t == null || c == null) return null;
        List<DetectedActivity> list = new ArrayList<>();
        for (int i = 0; i < t.length; i++) list.add(new DetectedActivity(t[i], c[i]));
        return new ActivityRecognitionResult(list);
    }

    public List<DetectedActivity> getProbableActivities() { return activities; }
}
