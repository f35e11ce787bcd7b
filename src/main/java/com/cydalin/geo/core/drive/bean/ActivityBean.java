/*
 * A plain pair of an ActivityMode and its time, with public mutable fields and no checks.
 */
package com.cydalin.geo.core.drive.bean;

import com.cydalin.geo.core.drive.recognition.ActivityMode;

/**
 * One activity-recognition result and the time it was received.
 */
public class ActivityBean {
    public ActivityMode activityMode;
    public long time;

    public ActivityBean() {
    }

    public ActivityBean(ActivityMode activityMode, long time) {
        this.activityMode = activityMode;
        this.time = time;
    }

    @Override
    public String toString() {
        // A null mode prints as null@time, since string concatenation accepts null.
        return activityMode + "@" + time;
    }
}
