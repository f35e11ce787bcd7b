/*
 * Receives trip start and stop, record completion, location requests and activity-change
 * notifications.
 */
package app.drive;

import com.cydalin.geo.core.drive.recognition.ActivityMode;

public interface DriveListener {
    void onDriveStart();

    void onDriveStop();

    void onRecordDone();

    void requestLocation();

    void onActivityChanged(ActivityMode activityMode, Boolean certain);
}
