// Stand-in for Play services' ActivityRecognitionClient: there is no recogniser here, so requests
// are accepted and no activity is ever reported.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    public ActivityRecognitionClient(Context context) {}

    public Task<Void> requestActivityUpdates(long intervalMillis, PendingIntent intent) { return Tasks.forResult(null); }

    public Task<Void> removeActivityUpdates(PendingIntent intent) { return Tasks.forResult(null); }
}
